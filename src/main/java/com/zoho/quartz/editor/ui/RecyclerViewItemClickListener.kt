/*
 * Callback that receives the clicked row's adapter, holder and position.
 */
package com.zoho.quartz.editor.ui

import androidx.recyclerview.widget.RecyclerView

internal interface RecyclerViewItemClickListener<T> {
    fun onItemClicked(
        adapter: T,
        holder: RecyclerView.ViewHolder,
        position: Int
    )

}
