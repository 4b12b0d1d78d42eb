/*
 * Builds a home-screen tab that stacks ten top-recipe sections vertically, each holding its own
 * horizontal list of recipe thumbnails. When the view is created, it asks TopChartViewModel for
 * one recipe list per category tag and observes the matching LiveData. Each result replaces the
 * items of the matching pos adapter, and those ten adapters are nested inside the section rows of
 * a single vertical adapter. A tap on a thumbnail records history and a view count, then opens the
 * recipe. A long press opens a bottom sheet to open the recipe or toggle it as a favourite, and a
 * section's more button opens that category.
 */
package com.evdavik.recipe.ui.home.topChart

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.BreakfastRecipeModel
import com.evdavik.recipe.data.model.DinnerRecipeModel
import com.evdavik.recipe.data.model.EasyRecipeModel
import com.evdavik.recipe.data.model.HealthyRecipeModel
import com.evdavik.recipe.data.model.NestedRecyclerViewModel
import com.evdavik.recipe.data.model.NewRecipeModel
import com.evdavik.recipe.data.model.PreviousRecipeModel
import com.evdavik.recipe.data.model.QuickRecipeModel
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.RecommendedRecipeModel
import com.evdavik.recipe.data.model.TrendingRecipeModel
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.data.model.VegetarianRecipeModel
import com.evdavik.recipe.util.getRatingScore
import com.evdavik.recipe.util.layoutManager.PreCachingLinearLayoutManager
import com.evdavik.recipe.util.viewholder.BreakfastViewHolder
import com.evdavik.recipe.util.viewholder.DinnerViewHolder
import com.evdavik.recipe.util.viewholder.EasyRecipeViewHolder
import com.evdavik.recipe.util.viewholder.HealthyViewHolder
import com.evdavik.recipe.util.viewholder.NestedRecyclerViewHolder
import com.evdavik.recipe.util.viewholder.NewRecipeViewHolder
import com.evdavik.recipe.util.viewholder.PreviousRecipeViewHolder
import com.evdavik.recipe.util.viewholder.QuickRecipeViewHolder
import com.evdavik.recipe.util.viewholder.RecommendedRecipeViewHolder
import com.evdavik.recipe.util.viewholder.ThumbViewHolder
import com.evdavik.recipe.util.viewholder.TrendingRecipeViewHolder
import com.evdavik.recipe.util.viewholder.VegetarianViewHolder
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet
import smartadapter.SmartRecyclerAdapter
import smartadapter.listener.OnItemClickListener

/**
 * Fragment that owns the ten horizontal adapters, the vertical section adapter and the signed-in
 * user's favourites. All of them are rebuilt on every onViewCreated.
 */
class TopChartFragment : Fragment() {

    /**
     * Uid of the signed-in Firebase user, or null when nobody is signed in. It is passed unchanged
     * to every ViewModel call that records history, views or favourites.
     */
    private var currentUid: String? = null
    /**
     * Recipe ids taken from the current user's favourites map values. It stays null until
     * currentUser first emits, and showMessage treats null as an empty list.
     */
    private var favouriteList: List<String>? = null
    /**
     * Latest value emitted by topTagList. It is written by its observer in onViewCreated.
     */
    private var topTagList: List<String>? = null

    /**
     * Outer adapter with one row per category section. It is created in initVerticalAdapter after
     * the pos adapters exist.
     */
    private lateinit var verticalAdapter: SmartRecyclerAdapter

    /**
     * Horizontal thumbnail adapters, one per section in slot order 1 to 10. Each is filled from
     * the ViewModel LiveData of the same number, and all of them must be assigned before
     * initVerticalAdapter nests them.
     */
    private lateinit var pos1: SmartRecyclerAdapter
    private lateinit var pos2: SmartRecyclerAdapter
    private lateinit var pos3: SmartRecyclerAdapter
    private lateinit var pos4: SmartRecyclerAdapter
    private lateinit var pos5: SmartRecyclerAdapter
    private lateinit var pos6: SmartRecyclerAdapter
    private lateinit var pos7: SmartRecyclerAdapter
    private lateinit var pos8: SmartRecyclerAdapter
    private lateinit var pos9: SmartRecyclerAdapter
    private lateinit var pos10: SmartRecyclerAdapter

    /**
     * Shared Glide options for the dialog image: centre-crop first and then round the corners with
     * radius 20, so the corners are cut from the cropped image. Failed loads show the placeholder
     * drawable.
     */
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    companion object {
        // Log tag built from the class's simple name.
        private var TAG = TopChartFragment::class.simpleName.toString()

        fun newInstance() = TopChartFragment()
    }

    private lateinit var topChartViewModel: TopChartViewModel
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the layout without attaching it, because the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.top_chart_fragment, container, false)
    }

    /**
     * Wiring must follow this order. The ViewModel is needed before any request, the pos adapters
     * must exist before the vertical adapter maps them, and both must exist before the observers
     * call setItems on them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looks up the list, then turns off change animations and sets their duration to zero.
        // Replacing section contents then redraws rows in place instead of cross-fading them.
        recyclerView = view.findViewById(R.id.recyclerView)
        (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        recyclerView.itemAnimator?.changeDuration = 0
        // Scoped to this fragment, so the same ViewModel instance survives view recreation and
        // configuration changes.
        topChartViewModel =
            ViewModelProviders.of(this).get(TopChartViewModel::class.java)

        // Requests one list per slot. The tag order here must match the section titles in
        // initVerticalAdapter, because slot N's title is later parsed back into a tag when its
        // more button is pressed.
        topChartViewModel.getPos1("healthy")
        topChartViewModel.getPos2("vegetarian")
        topChartViewModel.getPos3("easy")
        topChartViewModel.getPos4("breakfast")
        topChartViewModel.getPos5("dinner")
        topChartViewModel.getPos6("dessert")
        topChartViewModel.getPos7("salads")
        topChartViewModel.getPos8("bread")
        topChartViewModel.getPos9("drinks")
        topChartViewModel.getPos10("budget")

        // Horizontal adapters first: initVerticalAdapter reads pos1 to pos10, which are lateinit
        // and would throw if still unassigned.
        initHorizontalAdapter()
        initVerticalAdapter()

        // Resolves the uid once per view creation. A user who signs in later is not seen until the
        // view is created again.
        currentUid = FirebaseAuth.getInstance().currentUser?.uid
        // Starts loading the user record whose favourites feed favouriteList.
        topChartViewModel.getCurrentUser(currentUid)
        // Observers registered with viewLifecycleOwner are removed when the view is destroyed, so
        // callbacks never touch adapters from a destroyed view.
        topChartViewModel.currentUser.observe(viewLifecycleOwner, object :
            androidx.lifecycle.Observer<User> {
            override fun onChanged(user: User?) {
                // Keeps only the favourite ids, the map values, and discards the keys. Every
                // emission replaces the previous list wholesale.
                favouriteList = user!!.favourites.values.toList()
            }
        })

        topChartViewModel.topTagList.observe(viewLifecycleOwner, Observer {
            topTagList = it
        })

        // Each emission hands a fresh mutable copy of the list to the slot's adapter and replaces
        // whatever it showed before. An empty list simply empties that section.
        topChartViewModel.pos1.observe(viewLifecycleOwner, Observer {
            pos1.setItems(it.toMutableList())
        })
        topChartViewModel.pos2.observe(viewLifecycleOwner, Observer {
            pos2.setItems(it.toMutableList())
        })
        topChartViewModel.pos3.observe(viewLifecycleOwner, Observer {
            pos3.setItems(it.toMutableList())
        })
        topChartViewModel.pos4.observe(viewLifecycleOwner, Observer {
            pos4.setItems(it.toMutableList())
        })
        topChartViewModel.pos5.observe(viewLifecycleOwner, Observer {
            pos5.setItems(it.toMutableList())
        })
        topChartViewModel.pos6.observe(viewLifecycleOwner, Observer {
            pos6.setItems(it.toMutableList())
        })
        topChartViewModel.pos7.observe(viewLifecycleOwner, Observer {
            pos7.setItems(it.toMutableList())
        })
        topChartViewModel.pos8.observe(viewLifecycleOwner, Observer {
            pos8.setItems(it.toMutableList())
        })
        topChartViewModel.pos9.observe(viewLifecycleOwner, Observer {
            pos9.setItems(it.toMutableList())
        })
        topChartViewModel.pos10.observe(viewLifecycleOwner, Observer {
            pos10.setItems(it.toMutableList())
        })
    }

    /**
     * Creates the ten thumbnail adapters. All of them share the same behaviour and differ only in
     * which pos field they read their item from, so a change to one should normally be made to all
     * ten.
     */
    private fun initHorizontalAdapter() {
        // Starts empty and maps every Recipe item to ThumbViewHolder. Real items arrive later
        // through the pos1 observer.
        pos1 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                // Short tap on a thumbnail. The position refers to this adapter's own list, not to
                // the vertical section list.
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    // The cast holds because Recipe is the only type mapped in this adapter.
                    val recipe = pos1.getItem(position) as Recipe
                    // Records the recipe in the user's history and then increments its total views
                    // before navigating away, so both calls are issued while this fragment is
                    // still current.
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    // Opens the recipe screen, which receives the recipe id under the key
                    // recipeId.
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                // Long press shows the bottom sheet for the same recipe instead of navigating.
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos1.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        // Same tap and long-press handling as pos1, reading items from pos2.
        pos2 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos2.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos2.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos3 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos3.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos3.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos4 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos4.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos4.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos5 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos5.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos5.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos6 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos6.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos6.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos7 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos7.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos7.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos8 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos8.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos8.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos9 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos9.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos9.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        pos10 = SmartRecyclerAdapter
            .items(emptyList())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos10.getItem(position) as Recipe
                    topChartViewModel.setHistory(currentUid, recipe.id)

                    topChartViewModel.setTotalView(currentUid, recipe.id)

                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to recipe.id)
                    )
                }
            })
            .addViewEventListener(object : smartadapter.listener.OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = pos10.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
    }


    /**
     * Creates the vertical list of ten section rows, binds each row type to its view holder and
     * nested adapter, and attaches everything to recyclerView.
     */
    private fun initVerticalAdapter() {
        // Slot order follows the tags requested in onViewCreated: the Nth model carries the title
        // for the Nth tag. The model class only decides which view holder and nested pos adapter
        // the row gets, whatever its title says.
        val items = mutableListOf<NestedRecyclerViewModel>(
            NewRecipeModel("Top healthy recipes"),
            TrendingRecipeModel("Top vegetarian recipes"),
            RecommendedRecipeModel("Top easy recipes"),
            QuickRecipeModel("Top breakfast recipes"),
            EasyRecipeModel("Top dinner recipes"),
            DinnerRecipeModel("Top dessert recipes"),
            BreakfastRecipeModel("Top salads"),
            HealthyRecipeModel("Top bread recipes"),
            VegetarianRecipeModel("Top drinks"),
            PreviousRecipeModel("Top budget recipes")
        )


        // Every model class is mapped to its own view holder class, and each view holder class is
        // then paired with one pos adapter. For example, the row for "Top dessert recipes" is a
        // DinnerRecipeModel shown by DinnerViewHolder, and it hosts pos6.
        verticalAdapter =
            SmartRecyclerAdapter
                .items(items)
                .map(NewRecipeModel::class, NewRecipeViewHolder::class)
                .map(TrendingRecipeModel::class, TrendingRecipeViewHolder::class)
                .map(RecommendedRecipeModel::class, RecommendedRecipeViewHolder::class)
                .map(QuickRecipeModel::class, QuickRecipeViewHolder::class)
                .map(EasyRecipeModel::class, EasyRecipeViewHolder::class)
                .map(DinnerRecipeModel::class, DinnerViewHolder::class)
                .map(BreakfastRecipeModel::class, BreakfastViewHolder::class)
                .map(HealthyRecipeModel::class, HealthyViewHolder::class)
                .map(VegetarianRecipeModel::class, VegetarianViewHolder::class)
                .map(PreviousRecipeModel::class, PreviousRecipeViewHolder::class)
                .addViewEventListener(object : NestedRecyclerViewHolder.OnMoreButtonClickListener {
                    // Handles the more button inside a section row; the position is the section's
                    // index in items.
                    override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                        // The title is the only value the handler reads from the row's model.
                        val title =
                            (verticalAdapter.getItem(position) as NestedRecyclerViewModel).title
                        // The category tag is the word after "Top" in the section title
                        val afterTop: String = title.substring(title.indexOf(" ") + 1, title.length)
                        // Worked examples: "Top healthy recipes" has its first space at index 3,
                        // so afterTop is "healthy recipes" and the tag becomes "healthy". "Top
                        // salads" gives afterTop "salads", which has no space and is used whole. A
                        // title with no space at all gives an index of -1 + 1 = 0, so the whole
                        // title is used.
                        var categoryTag = ""
                        if (afterTop.contains(" ")) {
                            categoryTag = afterTop.substring(0, afterTop.indexOf(" "))
                        } else {
                            categoryTag = afterTop
                        }
                        Log.e(TAG, "NestedRecyclerViewHolder, Position: $position, Title: $categoryTag")
                        // Opens the category screen, which receives the parsed tag under the key
                        // tag.
                        findNavController().navigate(
                            R.id.action_nav_home_to_nav_recipe_category,
                            bundleOf("tag" to categoryTag)
                        )
                    }
                })
                .map(NewRecipeViewHolder::class, pos1)
                .map(TrendingRecipeViewHolder::class, pos2)
                .map(RecommendedRecipeViewHolder::class, pos3)
                .map(QuickRecipeViewHolder::class, pos4)
                .map(EasyRecipeViewHolder::class, pos5)
                .map(DinnerViewHolder::class, pos6)
                .map(BreakfastViewHolder::class, pos7)
                .map(HealthyViewHolder::class, pos8)
                .map(VegetarianViewHolder::class, pos9)
                .map(PreviousRecipeViewHolder::class, pos10)
                .setLayoutManager(PreCachingLinearLayoutManager.getInstance(requireActivity()))
                .into(recyclerView)
    }

    /**
     * Builds and shows a bottom sheet for one recipe with two actions. One opens the recipe
     * exactly as a tap would, and the other adds or removes the recipe from favourites depending
     * on its state when the sheet opened.
     */
    private fun showMessage(recipe: Recipe) {
        // Favourite state is captured once when the sheet is built. The toggle below reads this
        // value and never updates it.
        var isFav = false
        val dialogSheet = DialogSheet(context)
        dialogSheet.setView(R.layout.item_recipe_log_click)
        val inflatedView = dialogSheet.inflatedView
        val button = inflatedView.findViewById<MaterialButton>(R.id.btn)
        val lytFavBtn = inflatedView.findViewById<LinearLayout>(R.id.lytFavBtn)
        val txtFollowing = inflatedView.findViewById<TextView>(R.id.txtFollowing)
        val txtRecipeCount = inflatedView.findViewById<TextView>(R.id.txtRecipeCount)
        val txtRecipeName = inflatedView.findViewById<TextView>(R.id.txtRecipeName)
        val txtRecipeAbout = inflatedView.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav = inflatedView.findViewById<TextView>(R.id.txtFav)
        val imgRecipe = inflatedView.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav = inflatedView.findViewById<ImageView>(R.id.imgFav)

        // Loads the recipe image with the shared crop, rounded-corner and error-placeholder
        // options.
        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)

        // Only the first character is upper-cased; the rest of the title is left as stored.
        txtRecipeName.text = recipe.title.capitalize()
        // The rating map's values are passed to getRatingScore, and its text is shown in the count
        // field.
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        // Preparation time is shown as a number of minutes, for example 15 becomes "15 min".
        txtFollowing.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description

        // Uses the cached favouriteList, so a recipe favourited in another screen only shows as a
        // favourite once currentUser has emitted again.
        isFav = favouriteList.orEmpty().contains(recipe.id)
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
        // Open button: closes the sheet first, then records history and view count and navigates,
        // matching the short-tap path.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogSheet.dismiss()
                topChartViewModel.setHistory(currentUid, recipe.id)
                topChartViewModel.setTotalView(currentUid, recipe.id)

                findNavController().navigate(
                    R.id.action_nav_home_to_nav_item_recipe,
                    bundleOf("recipeId" to recipe.id)
                )
            }
        })

        // Favourite button: the sheet is dismissed first, so the text and icon swaps below change
        // views that are no longer visible. The next sheet recomputes its state from
        // favouriteList.
        lytFavBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogSheet.dismiss()
                // Chooses remove or add from the state captured when the sheet opened, not from a
                // fresh read.
                if (isFav) {
                    topChartViewModel.removeFavourite(currentUid, recipe.id)
                    txtFav.text = "Add recipe to favourite list"
                    imgFav.setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_outline_bookmark_border_24
                        )
                    )
                } else {
                    topChartViewModel.setFavourite(currentUid, recipe.id)
                    txtFav.text = "Remove recipe from favourite list"
                    imgFav.setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_baseline_bookmark_24
                        )
                    )
                }
            }
        })

        // Shows the sheet only after all views and listeners are set.
        dialogSheet.show()
    }
}
