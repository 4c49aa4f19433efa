/*
 * Shows a fixed list of attached files as rows of name, size, delete icon and divider line,
 * inflating each row from the attached-file layout and caching its views in a holder. Every row is
 * given the same delete listener, so the caller must set it before the list is bound.
 */
package com.zoho.quartz.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.core.model.FileInfo

internal class AttachedFileAdapter(private val fileList: List<FileInfo>) : RecyclerView.Adapter<AttachedFileAdapter.FileViewHolder>()
{
    /**
     * Must be assigned before the first bind, because reading a lateinit property that is still
     * unset throws.
     */
    lateinit var deleteClickListener: View.OnClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.qz_attached_file, parent, false)
        return FileViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val item = fileList[position]
        holder.fileName.text = item.name
        holder.fileSize.text = item.size
        holder.deleteIcon.setOnClickListener(deleteClickListener)
        // Only position 4 hides its divider. Setting VISIBLE in every other case matters because
        // holders are recycled and may still be GONE from an earlier bind.
        if(position == 4)
        {
            holder.line.visibility = View.GONE
        }
        else
        {
            holder.line.visibility = View.VISIBLE
        }

    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    class FileViewHolder(fileListView: View) : RecyclerView.ViewHolder(fileListView) {

        val fileName: TextView = fileListView.findViewById(R.id.file_name)
        val fileSize: TextView = fileListView.findViewById(R.id.file_size)
        val deleteIcon : AppCompatImageView = fileListView.findViewById(R.id.delete_button)
        val line: View = fileListView.findViewById(R.id.lineBar)


    }
}
