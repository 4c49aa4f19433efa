/*
 * Shows attachment URIs as rounded, center-cropped thumbnails in a RecyclerView. Taps on each
 * item's remove button go to a listener with that item's position. The adapter keeps its own copy
 * of the list and never removes items itself: setAttachments replaces the whole list, so a removal
 * must come back through it.
 */
package com.welvivan.microonda.feedback

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.welvivan.microonda.R
import com.zoho.creator.ui.base.ZCBaseUtil

class AttachmentsAdapter(private val context: Context) :
    RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder>() {

    private var listener: AttachmentClickListener? = null
    private val attachments = arrayListOf<Uri>()

    fun setListener(listener: AttachmentClickListener?) {
        this.listener = listener
    }

    /**
     * Copies the given list rather than keeping it, so later changes to the caller's list show
     * only after another call; with shouldNotify false the rows on screen stay stale until the
     * caller notifies.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setAttachments(attachments: List<Uri>, shouldNotify: Boolean = true) {
        this.attachments.clear()
        this.attachments.addAll(attachments)

        if (shouldNotify) {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.feedback_attachment_item_layout, parent, false
        )
        val viewHolder = AttachmentViewHolder(view)
        // The listener is attached once per holder, and the position is read at click time, so it
        // follows whatever item the holder is bound to then; it can be RecyclerView.NO_POSITION
        // (-1) while the item is being removed or changed.
        viewHolder.removeButton.setOnClickListener {
            listener?.onRemoveButtonClicked(viewHolder.absoluteAdapterPosition)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return attachments.size
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        // Glide loads each URI into the thumbnail; the 8 dp corner radius is converted to pixels,
        // so at 3x density it is 24 px.
        Glide.with(context).load(attachments[position])
            .transform(
                CenterCrop(),
                RoundedCorners(
                    ZCBaseUtil.dp2px(8, context)
                )
            )
            .into(holder.imageView)
    }

    interface AttachmentClickListener {
        fun onRemoveButtonClicked(position: Int)
    }

    /**
     * The views are looked up once per holder, not on every bind.
     */
    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val removeButton: View = itemView.findViewById(R.id.remove_button)
    }
}
