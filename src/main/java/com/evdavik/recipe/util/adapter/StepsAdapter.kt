/*
 * Shows a read-only list of recipe steps in a RecyclerView. setSteps swaps in the list and rebinds
 * every row. onBindViewHolder fills each row with a 1-based "STEP | n" label, the description and
 * a Glide-loaded image, and hides the image when its URL is empty. Each row's option button is
 * wired to a context menu whose items remove the step from the shared list or show or hide the
 * row's image, though bind also makes that button invisible.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Step

/**
 * The inflater is built once from the given context and reused for every row.
 */
class StepsAdapter(context: Context) : RecyclerView.Adapter<StepsAdapter.StepsViewHolder>() {
    private var steps: ArrayList<Step> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Caches the row's four views so findViewById runs once per inflated row, not on every bind.
     */
    inner class StepsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtStepNo: TextView
        val imgOption: ImageButton
        val txtStep: TextView
        val imgStep: ImageView

        init {
            txtStepNo = itemView.findViewById(R.id.textView)
            imgOption = itemView.findViewById(R.id.imgOption)
            txtStep = itemView.findViewById(R.id.txtStep)
            imgStep = itemView.findViewById(R.id.imgStep)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepsViewHolder {
        val view = inflater.inflate(R.layout.item_step_non_editable, parent, false)
        return StepsViewHolder(view)
    }

    override fun onBindViewHolder(holder: StepsViewHolder, position: Int) {
        val step = steps[holder.adapterPosition]
        // Numbering is 1-based: the row at adapter position 0 shows "STEP | 1".
        holder.txtStepNo.text = "STEP | " + (holder.adapterPosition + 1)
        holder.txtStep.text = step.description

        // The button is made invisible and deactivated, while the click and context-menu listeners
        // below are still attached to it.
        holder.imgOption.visibility = View.INVISIBLE
        holder.imgOption.isActivated = false
        holder.imgOption.setOnClickListener {
            // From API 24 (N) the menu opens at the button's pivot point; older versions use the
            // no-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.imgOption.showContextMenu(it.pivotX, it.pivotY)
            } else {
                holder.imgOption.showContextMenu()
            }
        }

        // TextUtils.isEmpty treats both null and "" as empty, so a step without a URL takes its
        // image view out of the layout.
        if (TextUtils.isEmpty(step.imageURL)) {
            holder.imgStep.visibility = View.GONE
        } else {
            holder.imgStep.visibility = View.VISIBLE
        }

        Glide.with(holder.imgStep.context)
            .load(step.imageURL)
            .into(holder.imgStep)

        // The menu listener is set again on every bind, and its items read holder.adapterPosition
        // when clicked rather than the bound position.
        holder.imgOption.setOnCreateContextMenuListener { menu, v, menuInfo ->
            menu.add(Menu.NONE, R.id.step_ctx_menu_remove, Menu.NONE, "Remove step")
                .setOnMenuItemClickListener { item ->
                    steps.removeAt(holder.adapterPosition)
                    notifyItemRemoved(holder.adapterPosition)
                    // Removal edits the list the adapter reads; the full rebind relabels later
                    // rows, e.g. removing step 2 of 4 turns old steps 3 and 4 into 2 and 3.
                    notifyDataSetChanged()
                    return@setOnMenuItemClickListener true
                }

            menu.add(Menu.NONE, R.id.step_ctx_menu_add_img, Menu.NONE, "Add image")
                .setOnMenuItemClickListener {
                    // Only reveals the image view; no image is loaded here.
                    holder.imgStep.visibility = View.VISIBLE
                    return@setOnMenuItemClickListener true
                }

            menu.add(Menu.NONE, R.id.step_ctx_menu_remove_img, Menu.NONE, "Remove image")
                .setOnMenuItemClickListener {
                    holder.imgStep.visibility = View.GONE
                    return@setOnMenuItemClickListener true
                }
        }
    }

    override fun getItemCount(): Int {
        return steps.size
    }

    internal fun setSteps(steps: ArrayList<Step>) {
        // Holds the caller's list itself, so "Remove step" also shrinks the caller's list.
        this.steps = steps
        notifyDataSetChanged()
    }

    companion object {
        val TAG = StepsAdapter::class.simpleName
    }
}
