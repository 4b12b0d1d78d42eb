/*
 * Builds the home screen as a vertical list of titled sections, each of which holds its own
 * horizontal list of recipes or kitchen-story posts. onViewCreated creates the inner section
 * adapters first, then an outer adapter that binds each section view holder to one of them, and
 * then subscribes each inner adapter to a LiveData stream from MainViewModel. Tapping a recipe
 * records history and a view through the view model before navigating to the recipe screen, and a
 * section's more button opens a category screen. A long press opens a bottom dialog sheet whose
 * favourite toggle reads the favourites snapshot kept from the latest user emission.
 */
package com.evdavik.recipe.ui.home.main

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
import com.evdavik.recipe.data.model.KitchenStoryRecipeModel
import com.evdavik.recipe.data.model.NestedRecyclerViewModel
import com.evdavik.recipe.data.model.NewRecipeModel
import com.evdavik.recipe.data.model.Post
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
import com.evdavik.recipe.util.viewholder.KitchenStoryViewHolder
import com.evdavik.recipe.util.viewholder.NestedRecyclerViewHolder
import com.evdavik.recipe.util.viewholder.NewRecipeViewHolder
import com.evdavik.recipe.util.viewholder.PreviousRecipeViewHolder
import com.evdavik.recipe.util.viewholder.QuickRecipeViewHolder
import com.evdavik.recipe.util.viewholder.RecommendedRecipeViewHolder
import com.evdavik.recipe.util.viewholder.ThumbViewHolder
import com.evdavik.recipe.util.viewholder.ThumbViewHolderPost
import com.evdavik.recipe.util.viewholder.TrendingRecipeViewHolder
import com.evdavik.recipe.util.viewholder.VegetarianViewHolder
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet
import smartadapter.SmartRecyclerAdapter
import smartadapter.listener.OnItemClickListener
import smartadapter.listener.OnItemLongClickListener

class MainFragment : Fragment() {
    /**
     * One adapter per horizontal section, each assigned in initNestedSmartRecyclerAdapters.
     * Because they are lateinit, reading one before that call throws
     * UninitializedPropertyAccessException, which is why onViewCreated builds them before the
     * outer adapter and before any observer can call setItems.
     */
    private lateinit var trendingRecipeAdapter: SmartRecyclerAdapter
    private lateinit var mightLikeRecipeAdapter: SmartRecyclerAdapter
    private lateinit var todaySpecialRecipeAdapter: SmartRecyclerAdapter
    private lateinit var recommendedRecipeAdapter: SmartRecyclerAdapter
    private lateinit var newRecipeAdapter: SmartRecyclerAdapter
    private lateinit var kitchenRecipeAdapter: SmartRecyclerAdapter
    private lateinit var quickRecipeAdapter: SmartRecyclerAdapter
    private lateinit var easyRecipeAdapter: SmartRecyclerAdapter
    private lateinit var previousRecipeAdapter: SmartRecyclerAdapter
    private lateinit var dinnerRecipeAdapter: SmartRecyclerAdapter
    private lateinit var healthyRecipeAdapter: SmartRecyclerAdapter
    private lateinit var breakfastRecipeAdapter: SmartRecyclerAdapter
    private lateinit var vegetarianRecipeAdapter: SmartRecyclerAdapter
    /**
     * Outer adapter whose items are the section models. Its own more-button listener reads it by
     * position when an event fires, after initSmartRecyclerAdapter has assigned it.
     */
    private lateinit var verticalAdapter: SmartRecyclerAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Uid of the signed-in Firebase user, captured once in onViewCreated. It is null when nobody
     * is signed in, and it is passed unchanged to every history, view-count and favourite call on
     * the view model.
     */
    private var currentUid: String? = null
    private lateinit var mainViewModel: MainViewModel
    /**
     * Ids of the user's favourite recipes, copied from the latest user emission. It is null until
     * that first emission, so readers go through orEmpty.
     */
    private var favouriteList: List<String>? = null

    companion object {
        private val TAG = MainFragment::class.java.simpleName

        /**
         * Returns a fragment with no arguments; nothing in this class reads arguments.
         */
        fun newInstance() = MainFragment()
    }

    /**
     * Glide options for the dialog image. It shows image_placeholder when loading fails and
     * transforms the bitmap in the listed order: CenterCrop first, then RoundedCorners with a 20
     * pixel radius, so the corners are rounded on the cropped image.
     */
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(
            CenterCrop(),
            RoundedCorners(20)
        )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    /**
     * Order matters here. recyclerView must be found before initSmartRecyclerAdapter attaches to
     * it, the nested adapters must exist before the outer adapter maps view holders to them, and
     * all adapters must exist before the observers below deliver lists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // A zero change duration makes any remaining change animation finish at once.
        recyclerView.itemAnimator?.changeDuration = 0
        initNestedSmartRecyclerAdapters()
        initSmartRecyclerAdapter()
        // The provider is scoped to this fragment, so the same view model, along with any LiveData
        // values it already holds, is returned when the view is recreated.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // This may be null. getUserById is then called with that null value, and the user observer
        // below reacts only to what the view model emits.
        currentUid = FirebaseAuth.getInstance().currentUser?.uid
        mainViewModel.getUserById(currentUid)
        // Each user update loads the history recipes and refreshes the favourites snapshot that
        // showMessage reads. Until this observer has run, a long press shows no favourites.
        mainViewModel.user.observe(viewLifecycleOwner, Observer<User> { user ->
            mainViewModel.getHistoryRecipeByUid(user.history.values.toList())
            favouriteList = user.favourites.values.toList()
        })
        // Each stream replaces the whole item list of its section adapter. The cast turns the
        // observed list into the MutableList passed to setItems.
        mainViewModel.newRecipeFb.observe(viewLifecycleOwner, Observer {
            newRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.recommendedRecipeFb.observe(viewLifecycleOwner, Observer {
            recommendedRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.topTrendingRecipeFb.observe(viewLifecycleOwner, Observer {
            trendingRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.kitchenStoryRecipeFb.observe(viewLifecycleOwner, Observer {
            // The kitchen-story stream carries Post objects, matching the
            // Post-to-ThumbViewHolderPost mapping of kitchenRecipeAdapter.
            kitchenRecipeAdapter.setItems(it as MutableList<Post>)
        })
        mainViewModel.quickRecipe.observe(viewLifecycleOwner, Observer {
            quickRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.easyRecipe.observe(viewLifecycleOwner, Observer {
            easyRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.dinnerRecipeFb.observe(viewLifecycleOwner, Observer {
            dinnerRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.breakfastRecipeFb.observe(viewLifecycleOwner, Observer {
            breakfastRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.healthyRecipeFb.observe(viewLifecycleOwner, Observer {
            healthyRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        mainViewModel.vegetarianRecipeFb.observe(viewLifecycleOwner, Observer {
            vegetarianRecipeAdapter.setItems(it as MutableList<Recipe>)
        })
        // The history list is filled by getHistoryRecipeByUid, which the user observer calls each
        // time the user changes. The Previous recipes section therefore updates after every user
        // emission.
        mainViewModel.historyRecipe.observe(viewLifecycleOwner, Observer { recipes ->
            previousRecipeAdapter.setItems(recipes as MutableList<Recipe>)
        })
    }

    /**
     * Creates eleven section adapters, all starting empty. Ten map Recipe to ThumbViewHolder and
     * one maps Post to ThumbViewHolderPost. Each recipe adapter gets a click listener and a
     * long-press listener that look up the item by its adapter position at event time, so they
     * follow whatever list the matching observer last set.
     */
    private fun initNestedSmartRecyclerAdapters() {
        newRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                // A tap writes history and a total view for the current uid, then navigates to the
                // recipe screen with the id under the key recipeId. Both writes are issued before
                // navigation, so they are requested even though the fragment then leaves the
                // screen.
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = newRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                // A long press opens the dialog sheet for the pressed recipe instead of
                // navigating.
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = newRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        // Same wiring as the new-recipe section. Each handler reads from this adapter's own list,
        // so a position always refers to the section that was touched.
        recommendedRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = recommendedRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = recommendedRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()

        // Trending section: a tap records and navigates, and a long press opens the dialog sheet,
        // as in the sections above.
        trendingRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = trendingRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = trendingRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Easy section, wired in the same way. The item cast to Recipe matches the only type this
        // adapter maps.
        easyRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = easyRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = easyRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Quick section, with the same tap and long-press behaviour.
        quickRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = quickRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = quickRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Kitchen-story items are Post objects. A tap passes the id under postId rather than
        // recipeId to the same recipe destination and does not call setHistory or setTotalView.
        kitchenRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Post>())
            .map(Post::class, ThumbViewHolderPost::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = kitchenRecipeAdapter.getItem(position) as Post
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("postId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val post = kitchenRecipeAdapter.getItem(position) as Post
                }
            })
            .create()
        // History section. Tapping an item here records it in history again and counts another
        // view, like any other section.
        previousRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = previousRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = previousRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Dinner section, wired like the other recipe sections.
        dinnerRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = dinnerRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = dinnerRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Breakfast section, wired like the other recipe sections.
        breakfastRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = breakfastRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = breakfastRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Healthy section, wired like the other recipe sections.
        healthyRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = healthyRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = healthyRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
        // Vegetarian section, the last of the recipe adapters, wired like the others.
        vegetarianRecipeAdapter = SmartRecyclerAdapter
            .items(listOf<Recipe>())
            .map(Recipe::class, ThumbViewHolder::class)
            .addViewEventListener(object : OnItemClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = vegetarianRecipeAdapter.getItem(position) as Recipe
                    mainViewModel.setHistory(currentUid, item.id)
                    mainViewModel.setTotalView(currentUid, item.id)
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_item_recipe,
                        bundleOf("recipeId" to item.id)
                    )
                }
            })
            .addViewEventListener(object : OnItemLongClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val recipe = vegetarianRecipeAdapter.getItem(position) as Recipe
                    showMessage(recipe)
                }
            })
            .create()
    }

    /**
     * Builds the outer vertical adapter and attaches it to recyclerView. It must run after
     * initNestedSmartRecyclerAdapters, because it passes the nested adapter fields into the
     * builder and they have to be assigned by then.
     */
    private fun initSmartRecyclerAdapter() {
        // The order of this list is the order of the sections from top to bottom. Each title also
        // supplies the category tag used by the more button.
        val items = mutableListOf<NestedRecyclerViewModel>().apply {
            add(NewRecipeModel("New recipes"))
            add(RecommendedRecipeModel("Recommended for you"))
            add(TrendingRecipeModel("Top trending recipes"))
            add(QuickRecipeModel("Quick recipes"))
            add(EasyRecipeModel("Easiest recipes"))
            add(KitchenStoryRecipeModel("Kitchen stories"))
            add(DinnerRecipeModel("Dinner recipes"))
            add(BreakfastRecipeModel("Breakfast recipes"))
            add(HealthyRecipeModel("Healthy recipes"))
            add(VegetarianRecipeModel("Vegetarian recipes"))
            add(PreviousRecipeModel("Previous recipes"))
        }

        // The first set of mappings picks a section view holder for each model class. The second
        // set binds each section view holder class to the inner adapter that fills its horizontal
        // list, so Previous recipes, last in the list, shows previousRecipeAdapter.
        verticalAdapter = SmartRecyclerAdapter
            .items(items)
            .map(NewRecipeModel::class, NewRecipeViewHolder::class)
            .map(TrendingRecipeModel::class, TrendingRecipeViewHolder::class)
            .map(RecommendedRecipeModel::class, RecommendedRecipeViewHolder::class)
            .map(QuickRecipeModel::class, QuickRecipeViewHolder::class)
            .map(EasyRecipeModel::class, EasyRecipeViewHolder::class)
            .map(KitchenStoryRecipeModel::class, KitchenStoryViewHolder::class)
            .map(PreviousRecipeModel::class, PreviousRecipeViewHolder::class)
            .map(DinnerRecipeModel::class, DinnerViewHolder::class)
            .map(BreakfastRecipeModel::class, BreakfastViewHolder::class)
            .map(HealthyRecipeModel::class, HealthyViewHolder::class)
            .map(VegetarianRecipeModel::class, VegetarianViewHolder::class)
            .addViewEventListener(object : NestedRecyclerViewHolder.OnMoreButtonClickListener {
                // Handles the more button inside any section view holder, using the outer adapter
                // position to find which section was pressed.
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    val item = verticalAdapter.getItem(position) as NestedRecyclerViewModel
                    // Example: for "Kitchen stories", indexOf(" ") is 7, substring(0, 7) is
                    // "Kitchen", and the tag is "kitchen". Every title in items contains a space,
                    // so indexOf does not return -1 for these sections.
                    val title = item.title
                    Log.e(TAG, "NestedRecyclerViewHolder, Position: $position, Title: $title")
                    // The category tag is the first word of the section title, lowercased
                    findNavController().navigate(
                        R.id.action_nav_home_to_nav_recipe_category,
                        bundleOf("tag" to title.substring(0, title.indexOf(" ")).toLowerCase())
                    )
                }
            })
            .map(NewRecipeViewHolder::class, newRecipeAdapter)
            .map(TrendingRecipeViewHolder::class, trendingRecipeAdapter)
            .map(RecommendedRecipeViewHolder::class, recommendedRecipeAdapter)
            .map(QuickRecipeViewHolder::class, quickRecipeAdapter)
            .map(EasyRecipeViewHolder::class, easyRecipeAdapter)
            .map(KitchenStoryViewHolder::class, kitchenRecipeAdapter)
            .map(DinnerViewHolder::class, dinnerRecipeAdapter)
            .map(BreakfastViewHolder::class, breakfastRecipeAdapter)
            .map(HealthyViewHolder::class, healthyRecipeAdapter)
            .map(VegetarianViewHolder::class, vegetarianRecipeAdapter)
            .map(PreviousRecipeViewHolder::class, previousRecipeAdapter)
            .setLayoutManager(PreCachingLinearLayoutManager.getInstance(requireActivity()))
            .into(recyclerView)
    }


    /**
     * Opens a bottom sheet for a long-pressed recipe, filled with its image, title, rating text,
     * preparation time and description. It offers an open button and a favourite toggle whose
     * label and icon reflect whether the recipe id is in favouriteList when the sheet opens.
     */
    private fun showMessage(recipe: Recipe) {
        var isFav = false
        val dialogSheet = DialogSheet(context)
        // The layout has to be set before inflatedView is read, because the views below are found
        // in that inflated layout.
        dialogSheet.setView(R.layout.item_recipe_log_click)
        val view: View = dialogSheet.inflatedView
        val btn = view.findViewById<MaterialButton>(R.id.btn)
        val lytFavBtn = view.findViewById<LinearLayout>(R.id.lytFavBtn)
        val txtFollowing = view.findViewById<TextView>(R.id.txtFollowing)
        val txtRecipeCount = view.findViewById<TextView>(R.id.txtRecipeCount)
        val txtRecipeName = view.findViewById<TextView>(R.id.txtRecipeName)
        val txtRecipeAbout = view.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav = view.findViewById<TextView>(R.id.txtFav)
        val imgRecipe = view.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav = view.findViewById<ImageView>(R.id.imgFav)

        // The request is tied to the image view's context, and the shared requestOption gives it
        // the placeholder, crop and rounded corners.
        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)

        // Only the first character is upper-cased, so "pasta bake" becomes "Pasta bake".
        txtRecipeName.text = recipe.title.capitalize()
        // The rating text comes from getRatingScore applied to all values of the recipe's rating
        // map.
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        // Preparation time is shown as a bare number of minutes, so 25 becomes "25 min".
        txtFollowing.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description
        // A null favouriteList counts as empty, so before the first user emission every recipe
        // shows the add label and the outline icon.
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

        // Opening from the sheet closes it first and then does the same history, view-count and
        // navigation steps as tapping the thumbnail.
        btn.setOnClickListener {
            dialogSheet.dismiss()
            mainViewModel.setHistory(currentUid, recipe.id)
            mainViewModel.setTotalView(currentUid, recipe.id)
            findNavController().navigate(
                R.id.action_nav_home_to_nav_item_recipe,
                bundleOf("recipeId" to recipe.id)
            )
        }
        // The branch depends on isFav as computed when the sheet opened. favouriteList itself
        // changes only when the user LiveData emits again, so opening the sheet a second time
        // before that shows the old state.
        lytFavBtn.setOnClickListener {
            dialogSheet.dismiss()
            if (isFav) {
                mainViewModel.removeFavourite(currentUid, recipe.id)
                txtFav.text = "Add recipe to favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_outline_bookmark_border_24
                    )
                )
            } else {
                mainViewModel.setFavourite(currentUid, recipe.id)
                txtFav.text = "Remove recipe from favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_baseline_bookmark_24
                    )
                )
            }
        }
        // The sheet is shown only after every view and listener has been set up.
        dialogSheet.show()
    }
}
