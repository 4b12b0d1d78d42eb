/*
 * Shows a user's profile screen: a header, horizontal lists of that user's recipes and the users
 * they follow and are followed by, their favourites and history only when the profile is the
 * signed-in user's own, and a bookmark menu item that follows or unfollows them. onViewCreated
 * reads the signed-in uid and the "uid" argument, asks ProfileViewModel for both users, then
 * registers LiveData observers. When the viewed user arrives, initProfile fills the header and
 * requests the dependent lists, whose observers fill the adapters and hide empty sections. The
 * signed-in user's following and favourite ids are cached in fields, and the bookmark menu and the
 * long-press dialog read them. Tapping a user in either user list reloads this same fragment with
 * that user.
 */
package com.evdavik.recipe.ui.user.profile

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.util.getRatingScore
import com.evdavik.recipe.util.adapter.RecipeAdapter
import com.evdavik.recipe.util.adapter.UserAdapter
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet
import kotlinx.android.synthetic.main.profile_fragment.view.*

class ProfileFragment : Fragment(), RecipeAdapter.OnItemClickListener,
    RecipeAdapter.OnItemLongClickListener, UserAdapter.OnItemClickListener {

    companion object {
        /**
         * Tag for the log line written in initProfile.
         */
        private val TAG = ProfileFragment::class.java.simpleName
        fun newInstance() = ProfileFragment()
    }

    // Glide options for the recipe image in the long-press dialog: centre-crop, then round the
    // corners by 20 px, and show the placeholder if loading fails.
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    // Scoped to this fragment through ViewModelProviders.of(this). It is assigned first in
    // onViewCreated, before any observer or click handler here can reach it.
    private lateinit var profileViewModel: ProfileViewModel
    // Stays null until onCreateOptionsMenu runs, so the ?. calls that set the bookmark icon do
    // nothing before then.
    private var optionMenu: Menu? = null

    // currentUid is the signed-in user, or null with nobody signed in. uid starts as the "uid"
    // argument and is replaced by each loaded user's uid in initProfile. name feeds the toolbar
    // title and the category-screen arguments.
    private var currentUid: String? = null
    private var uid: String? = null
    private var name: String? = null
    // Set only in the currentUser observer and in initProfile. It decides whether the bookmark
    // item unfollows or follows.
    private var isFollowing: Boolean = false

    // Values of the signed-in user's following and favourites maps, with the keys dropped. Both
    // stay empty until currentUser first emits.
    private var followingList: List<String> = emptyList()
    private var favouriteList: List<String> = emptyList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)

        /** Init data **/
        currentUid = FirebaseAuth.getInstance().currentUser?.uid
        // The result comes back through the currentUser observer below, not as a return value.
        profileViewModel.getCurrentUser(currentUid)

        uid = arguments?.getString("uid")
        // uid may be null when no argument was passed; it is handed on unchanged.
        profileViewModel.getUserById(uid)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again on the next onViewCreated, without piling up.
        profileViewModel.user.observe(viewLifecycleOwner, { initProfile(it) })
        // Each emission refreshes the cached id lists and the bookmark icon. For example,
        // following values ["a","b"] with uid "b" gives the filled icon.
        profileViewModel.currentUser.observe(viewLifecycleOwner, {
            followingList = it.following.values.toList()
            favouriteList = it.favourites.values.toList()

            // Compares against whatever uid holds at emission time: either the argument value or
            // the uid set by a later initProfile.
            isFollowing = followingList.contains(uid)
            if (isFollowing) optionMenu?.findItem(R.id.action_bookmark)
                ?.setIcon(R.drawable.ic_baseline_bookmark_24)
            else optionMenu?.findItem(R.id.action_bookmark)
                ?.setIcon(R.drawable.ic_outline_bookmark_border_24)
        })

        /** Load recipe **/
        val adapter = RecipeAdapter(requireContext()).apply {
            // One fragment handles the clicks of all three recipe lists, so a tap always opens the
            // recipe and a long press always opens the dialog.
            setOnItemClickListener(this@ProfileFragment)
            setOnItemLongClickListener(this@ProfileFragment)
        }
        requireView().rvRecipe.adapter = adapter
        requireView().rvRecipe.layoutManager =
            LinearLayoutManager(requireView().rvRecipe.context, RecyclerView.HORIZONTAL, false)

        // The same pattern repeats for every section. A non-empty list shows the header row and
        // the list and replaces the adapter data. An empty list hides both and leaves the earlier
        // adapter items in place.
        profileViewModel.recipeByUid.observe(viewLifecycleOwner, {
            if (it.isNotEmpty()) {
                requireView().rltRecipe.visibility = View.VISIBLE
                requireView().rvRecipe.visibility = View.VISIBLE
                adapter.setRecipe(it)
            } else {
                requireView().rltRecipe.visibility = View.GONE
                requireView().rvRecipe.visibility = View.GONE
            }
        })


        /** Load favourite **/
        val favAdapter = RecipeAdapter(requireContext()).apply {
            setOnItemClickListener(this@ProfileFragment)
            setOnItemLongClickListener(this@ProfileFragment)
        }
        requireView().rvFavourite.adapter = favAdapter
        requireView().rvFavourite.layoutManager =
            LinearLayoutManager(requireView().rvFavourite.context, RecyclerView.HORIZONTAL, false)

        // This only emits after initProfile requests it, which happens only for the signed-in
        // user's own profile.
        profileViewModel.favouriteRecipe.observe(viewLifecycleOwner, {
            if (it.isNotEmpty()) {
                requireView().rltFavourite.visibility = View.VISIBLE
                requireView().rvFavourite.visibility = View.VISIBLE
                favAdapter.setRecipe(it)
            } else {
                requireView().rltFavourite.visibility = View.GONE
                requireView().rvFavourite.visibility = View.GONE
            }
        })


        /** Load history **/
        val hisAdapter = RecipeAdapter(requireContext()).apply {
            setOnItemClickListener(this@ProfileFragment)
            setOnItemLongClickListener(this@ProfileFragment)
        }
        requireView().rvHistory.adapter = hisAdapter
        requireView().rvHistory.layoutManager =
            LinearLayoutManager(requireView().rvHistory.context, RecyclerView.HORIZONTAL, false)

        // Like favourites, history is only requested when viewing your own profile.
        profileViewModel.historyRecipe.observe(viewLifecycleOwner, {
            if (it.isNotEmpty()) {
                requireView().rltHistory.visibility = View.VISIBLE
                requireView().rvHistory.visibility = View.VISIBLE
                hisAdapter.setRecipe(it)
            } else {
                requireView().rltHistory.visibility = View.GONE
                requireView().rvHistory.visibility = View.GONE
            }
        })

        /** Load following users **/
        val followingAdapter = UserAdapter(requireContext()).apply {
            setOnItemClickListener(this@ProfileFragment)
        }
        requireView().rvFollowing.adapter = followingAdapter
        requireView().rvFollowing.layoutManager =
            LinearLayoutManager(requireView().rvFollowing.context, RecyclerView.HORIZONTAL, false)

        // Taps in both user lists go to onItemClicked(User), which reloads this screen instead of
        // navigating.
        profileViewModel.followingUsers.observe(viewLifecycleOwner, {
            if (it.isNotEmpty()) {
                requireView().rltFollowing.visibility = View.VISIBLE
                requireView().rvFollowing.visibility = View.VISIBLE
                followingAdapter.setUsers(it)
            } else {
                requireView().rltFollowing.visibility = View.GONE
                requireView().rvFollowing.visibility = View.GONE
            }
        })

        /** Load followers users **/
        val followersAdapter = UserAdapter(requireContext()).apply {
            setOnItemClickListener(this@ProfileFragment)
        }
        requireView().rvFollowers.adapter = followersAdapter
        requireView().rvFollowers.layoutManager =
            LinearLayoutManager(requireView().rvFollowers.context, RecyclerView.HORIZONTAL, false)
        profileViewModel.followerUsers.observe(viewLifecycleOwner, {
            if (it.isNotEmpty()) {
                requireView().rltFollowers.visibility = View.VISIBLE
                requireView().rvFollowers.visibility = View.VISIBLE
                followersAdapter.setUsers(it)
            } else {
                requireView().rltFollowers.visibility = View.GONE
                requireView().rvFollowers.visibility = View.GONE
            }
        })

        /** Other events */
        requireView().rltRecipe.setOnClickListener {
            findNavController().navigate(
                R.id.action_nav_user_profile_to_nav_recipe_category,
                bundleOf("tag" to "uid", "uid" to uid, "name" to name)
            )
        }
        requireView().rltFavourite.setOnClickListener {
            findNavController().navigate(
                R.id.action_nav_user_profile_to_nav_recipe_category,
                bundleOf("tag" to "fav", "uid" to uid, "name" to name)
            )
        }
        requireView().rltHistory.setOnClickListener {
            findNavController().navigate(
                R.id.action_nav_user_profile_to_nav_recipe_category,
                bundleOf("tag" to "his", "uid" to uid, "name" to name)
            )
        }
    }

    // Reuses the recipe item menu with its settings and share items removed. The menu is stored so
    // that later emissions can change the bookmark icon.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_item_menu, menu)
        optionMenu = menu
        optionMenu?.removeItem(R.id.action_settings)
        optionMenu?.removeItem(R.id.action_share)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_bookmark -> {
                // TextUtils.equals treats two nulls as equal, so with no signed-in user and no uid
                // the warning is shown.
                if (!TextUtils.equals(currentUid, uid)) {
                    // Each change writes both sides: the signed-in user's following list and the
                    // viewed user's followers list. isFollowing is not flipped here; it changes
                    // only when currentUser emits again.
                    if (isFollowing) {
                        profileViewModel.removeFollowing(currentUid, uid)
                        profileViewModel.removeFollowers(uid, currentUid)
                    } else {
                        profileViewModel.setFollowing(currentUid, uid)
                        profileViewModel.setFollowers(uid, currentUid)
                    }
                } else {
                    context?.let {
                        showMessage(
                            it,
                            "Warning",
                            "Not allowed to bookmark yourself"
                        )
                    }
                }
            }
        }
        // Returns the superclass result even after handling the bookmark item.
        return super.onOptionsItemSelected(item)
    }

    // Runs on every emission of user, including after a tap in a user list. It overwrites name and
    // uid and sets the title on the activity's toolbar with id toolbar.
    private fun initProfile(user: User) {
        Log.e(TAG, "initProfile(${user.name})")
        name = user.name
        uid = user.uid
        requireActivity().findViewById<Toolbar>(R.id.toolbar).title = name
        requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "Profile details"

        // These requests report back through the observers registered in onViewCreated.
        profileViewModel.getRecipeByUid(uid)
        profileViewModel.getFollowersUsersByUid(user.followers.values.toList())
        profileViewModel.getFollowingUsersByUid(user.following.values.toList())

        // Another user's favourites and history are never requested, and their sections are hidden
        // outright.
        if (currentUid == uid) {
            profileViewModel.getFavouriteRecipeByUid(user.favourites.values.toList())
            profileViewModel.getHistoryRecipeByUid(user.history.values.toList())
        } else {
            requireView().rltFavourite.visibility = View.GONE
            requireView().rvFavourite.visibility = View.GONE
            requireView().rltHistory.visibility = View.GONE
            requireView().rvHistory.visibility = View.GONE
        }

        // Recomputed with the newly loaded uid, because currentUser may have emitted before uid
        // changed.
        isFollowing = followingList.contains(uid!!)
        if (isFollowing) optionMenu?.findItem(R.id.action_bookmark)
            ?.setIcon(R.drawable.ic_baseline_bookmark_24)
        else optionMenu?.findItem(R.id.action_bookmark)
            ?.setIcon(R.drawable.ic_outline_bookmark_border_24)

        // The background and avatar fall back to local drawables while loading and on error. The
        // avatar is also cropped to a circle.
        Glide.with(requireView().imgBackground.context)
            .load(user.bgImageUrl)
            .placeholder(R.drawable.img_background)
            .error(R.drawable.img_background)
            .into(requireView().imgBackground)
        Glide.with(requireView().imgUser.context)
            .load(user.imageUrl)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .apply(RequestOptions.circleCropTransform())
            .into(requireView().imgUser)
        requireView().txtName.text = name
        requireView().txtCity.text = user.city
        // The follower and following counts are the sizes of the user's maps.
        requireView().txtPoint.text = user.point.toString()
        requireView().txtFollowers.text = user.followers.size.toString()
        requireView().txtFollowing.text = user.following.size.toString()

        // An empty about text hides both the text and its title row.
        if (user.about.isEmpty()) {
            requireView().txtAbout.visibility = View.GONE
            requireView().rltAboutTitle.visibility = View.GONE
        } else {
            requireView().txtAbout.visibility = View.VISIBLE
            requireView().rltAboutTitle.visibility = View.VISIBLE
            requireView().txtAbout.text = user.about
        }
    }

    // A short tap records the recipe in the signed-in user's history, then opens the recipe screen
    // with its id.
    override fun onItemClicked(view: View, position: Int, recipe: Recipe) {
        profileViewModel.setHistory(currentUid, recipe.id)

        findNavController().navigate(
            R.id.action_nav_user_profile_to_nav_recipe_item,
            bundleOf("recipeId" to recipe.id)
        )
    }

    // Loads the tapped user into this same fragment. The new user emission runs initProfile again
    // with the new uid, and no navigation happens here.
    override fun onItemClicked(view: View, position: Int, user: User) {
        profileViewModel.getUserById(user.uid)
    }

    // A long press opens the summary dialog for the recipe.
    override fun onItemLongClicked(view: View, position: Int, recipe: Recipe) {
        showMessage(recipe)
    }

    // Builds a DialogSheet from the item_recipe_log_click layout. It fills the views with the
    // recipe, shows the favourite state from favouriteList, and wires two buttons.
    private fun showMessage(
        recipe: Recipe
    ) {
        // Computed once per dialog, from favouriteList when the dialog opens. The favourite click
        // dismisses the dialog without changing it, so the next opening reads favouriteList again.
        var isFav = false

        val dialogSheet = DialogSheet(context).apply {
            setView(R.layout.item_recipe_log_click)
        }

        val btn: MaterialButton = dialogSheet.inflatedView.findViewById<MaterialButton>(R.id.btn)
        val lytFav: LinearLayout =
            dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.lytFavBtn)
        val txtPrepTime: TextView = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtFollowing)
        val txtRating: TextView =
            dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeCount)
        val txtTitle: TextView = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeName)
        val txtAbout: TextView =
            dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav: TextView = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtFav)

        val imgRecipe: ImageView = dialogSheet.inflatedView.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav: ImageView = dialogSheet.inflatedView.findViewById<ImageView>(R.id.imgFav)

        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)

        // Labels are bound by what they show, not by view id: txtFollowing holds the prep time and
        // txtRecipeCount the rating score.
        txtTitle.text = recipe.title.capitalize()
        // The rating text is derived from the values of the recipe's rating map through
        // getRatingScore.
        txtRating.text = getRatingScore(recipe.rating.values)
        txtPrepTime.text = "${recipe.prepTime} min"
        txtAbout.text = recipe.description

        // True when the recipe id appears among the signed-in user's cached favourite ids.
        isFav = favouriteList.contains(recipe.id)
        if (isFav) {
            txtFav.text = "Remove recipe from favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_bookmark_24
                )
            )
        } else {
            txtFav.text = "Add recipe to favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_outline_bookmark_border_24
                )
            )
        }


        // Unlike a short tap, this path also records a total view before navigating. The dialog is
        // dismissed first.
        btn.setOnClickListener {
            dialogSheet.dismiss()

            profileViewModel.setHistory(currentUid, recipe.id)
            profileViewModel.setTotalView(currentUid, recipe.id)
            findNavController().navigate(
                R.id.action_nav_user_profile_to_nav_recipe_item,
                bundleOf("recipeId" to recipe.id)
            )
        }

        // The dialog is dismissed before the write, so the text and icon updates below land on
        // views that are no longer shown. favouriteList only changes once currentUser emits again.
        lytFav.setOnClickListener {
            dialogSheet.dismiss()

            if (isFav) {
                profileViewModel.removeFavourite(currentUid, recipe.id)
                txtFav.text = "Add recipe to favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_outline_bookmark_border_24
                    )
                )
            } else {
                profileViewModel.setFavourite(currentUid, recipe.id)
                txtFav.text = "Remove recipe from favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_baseline_bookmark_24
                    )
                )
            }
        }

        // Shown only after both listeners are attached.
        dialogSheet.show()

    }
}
