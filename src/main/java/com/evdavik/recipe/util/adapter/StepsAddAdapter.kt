/*
 * Backs an editable list of recipe steps in a RecyclerView. Each row's EditText has a TextWatcher
 * that writes typed text into the step at the row's current position, so the list exposed through
 * `step` holds the edited descriptions. addSteps appends a blank step only when the last one has a
 * description. The two image menu items do nothing locally: they pass the position and item id to
 * the OnItemClickListener host, which can then call setImageFile or removeImage to update that
 * step and rebind its row. setOnItemClickListener has to be called before either image item is
 * chosen.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Step
import com.evdavik.recipe.util.extension.showMessage

class StepsAddAdapter(val context: Context) : RecyclerView.Adapter<StepsAddAdapter.StepsViewHolder>() {
    private var steps: ArrayList<Step> = ArrayList()
    /**
     * Returns the live list, not a copy, so callers see the descriptions the watchers have
     * written.
     */
    internal val step: ArrayList<Step>
        get() = steps

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * lateinit: choosing an image menu item before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mOnItemClickListener: OnItemClickListener

    inner class StepsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtStepNo: TextView
        val imgOption: ImageButton
        val edtStep: EditText
        val imgStep: ImageView
        /**
         * Kept on the holder so the next bind can detach it before setText runs.
         */
        var watcher: TextWatcher? = null

        init {
            txtStepNo = itemView.findViewById(R.id.textView)
            imgOption = itemView.findViewById(R.id.imgOption)
            edtStep = itemView.findViewById(R.id.edtStep)
            imgStep = itemView.findViewById(R.id.imgStep)
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        /**
         * itemId is the chosen menu item's id, step_ctx_menu_add_img or step_ctx_menu_remove_img,
         * which tells the host which action to take.
         */
        fun onItemClicked(position: Int, itemId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepsViewHolder {
        val view = inflater.inflate(R.layout.item_step, parent, false)
        return StepsViewHolder(view)
    }

    override fun onBindViewHolder(holder: StepsViewHolder, position: Int) {
        val step = steps[position]
        holder.txtStepNo.text = "STEP | " + (holder.adapterPosition + 1)
        // The watcher of the row's previous bind goes first, so watchers do not pile up
        holder.edtStep.removeTextChangedListener(holder.watcher)
        // No watcher is attached at this point, so loading the stored description does not write
        // back into the list.
        holder.edtStep.setText(step.description)

        holder.edtStep.requestFocus()
        // Puts the cursor after the last character of the loaded text.
        holder.edtStep.setSelection(holder.edtStep.length());
        // Keep the step's description in sync with the edited text
        holder.watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads holder.adapterPosition at typing time, so edits land on the right step
                // even after rows above it were removed.
                steps[holder.adapterPosition].description = sequence.toString()
            }
        }
        holder.edtStep.addTextChangedListener(holder.watcher)

        if (TextUtils.isEmpty(step.imageURL)) {
            holder.imgStep.visibility = View.GONE
        } else {
            holder.imgStep.visibility = View.VISIBLE
        }

        Glide.with(holder.imgStep.context)
            .load(Uri.parse(step.imageURL))
            .into(holder.imgStep)

        holder.imgOption.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.imgOption.showContextMenu(it.pivotX, it.pivotY)
            } else {
                holder.imgOption.showContextMenu()
            }
        }

        holder.imgOption.setOnCreateContextMenuListener { menu, v, menuInfo ->
            menu.add(Menu.NONE, R.id.step_ctx_menu_remove, Menu.NONE, "Remove step")
                .setOnMenuItemClickListener { item ->
                    steps.removeAt(holder.adapterPosition)
                    notifyItemRemoved(holder.adapterPosition)
                    notifyDataSetChanged()
                    return@setOnMenuItemClickListener true
                }

            menu.add(Menu.NONE, R.id.step_ctx_menu_add_img, Menu.NONE, "Add/Change image")
                .setOnMenuItemClickListener {
                    // Both image items only forward the row's position and the item id; the
                    // adapter changes no state here.
                    mOnItemClickListener.onItemClicked(holder.adapterPosition, it.itemId)
                    return@setOnMenuItemClickListener true
                }

            menu.add(Menu.NONE, R.id.step_ctx_menu_remove_img, Menu.NONE, "Remove image")
                .setOnMenuItemClickListener {
                    mOnItemClickListener.onItemClicked(holder.adapterPosition, it.itemId)
                    return@setOnMenuItemClickListener true
                }
        }
    }

    override fun getItemCount(): Int {
        return steps.size
    }

    internal fun setSteps(steps: ArrayList<Step>) {
        this.steps = steps
        notifyDataSetChanged()
    }

    /**
     * Three cases: with an empty list it starts a new list holding one blank step; if the last
     * step has text it appends a blank one and notifies only the new slot (e.g. with 3 steps,
     * position 3); if the last step is blank it shows a warning and adds nothing.
     */
    internal fun addSteps() {
        if (steps.isEmpty()) {
            // Goes through setSteps, which replaces the list reference and rebinds all rows.
            setSteps(arrayListOf<Step>(Step("","")))
        } else if (!TextUtils.isEmpty(steps.last().description)) {
            val beforeAddNew = this.steps;
            steps.add(Step("",""))
            val afterAddNew = this.steps;
            notifyItemInserted(afterAddNew.size - 1)

            Log.e(TAG, "beforeAddNew: $beforeAddNew, afterAddNew: $afterAddNew, Current:" + this.steps)
        } else {
            showMessage(context, "Warning", "Before add new step please fill above one")
        }
    }

    fun setImageFile(position: Int, image: String) {
        // Rebinding just this row shows the image view and loads the new image through Glide.
        steps[position].imageURL = image
        notifyItemChanged(position)
    }

    fun removeImage(position: Int) {
        // The empty string makes the next bind hide the row's image view.
        steps[position].imageURL = ""
        notifyItemChanged(position)
    }

    companion object {
        val TAG = StepsAddAdapter::class.simpleName
    }
}
