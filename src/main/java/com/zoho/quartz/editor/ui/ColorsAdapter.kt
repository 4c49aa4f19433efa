/*
 * Declares the overlay colour palette with its light- and dark-mode defaults, and an adapter that
 * shows a list of colours as swatch cells. The adapter keeps one selected colour; setting it
 * rebinds every cell, and binding gives the matching cell a 3 dp border in the primary colour and
 * every other cell a 1 dp plain border. Clicks go to a single listener with the holder's current
 * position, and that listener decides what selecting a colour means.
 */
package com.zoho.quartz.editor.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.util.ColorCellView
import com.zoho.quartz.util.QuartzUtil

/** Colours offered for overlays, shown five to a row. */
internal val quartzColors: List<Int> = listOf(
    Color.WHITE, Color.BLACK, 0xFFE53935.toInt(), 0xFFFF5252.toInt(), 0xFFFB8C00.toInt(),
    0xFFFDD835.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF8E24AA.toInt(), 0xFFD81B60.toInt()
)

/** Default overlay colour while the app is in dark mode. */
internal val quartzDarkModeDefaultColor: Int = 0xFFFF5252.toInt()

/** Default overlay colour while the app is in light mode. */
internal val quartzLightModeDefaultColor: Int = 0xFFE53935.toInt()

/**
 * Grid of colour swatches; the selected colour gets a thick border in the primary colour.
 */
internal class ColorsAdapter(
    private val context: Context,
    private val colors: List<Int>
) : RecyclerView.Adapter<ColorsAdapter.ColorViewHolder>() {
    // Stays null until setSelectedColor is called, so no cell is highlighted before then. Matching
    // is by value, so every cell holding that colour is highlighted.
    private var selectedColor: Int? = null
    private var onItemClickListener: RecyclerViewItemClickListener<ColorsAdapter>? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedColor(color: Int) {
        selectedColor = color
        // Every cell is rebound because both the old and the new selected cells need new borders,
        // and their positions are not tracked.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: RecyclerViewItemClickListener<ColorsAdapter>?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val cell = LayoutInflater.from(context).inflate(R.layout.qz_color_item_view, parent, false) as ColorCellView
        val holder = ColorViewHolder(cell)
        // The listener is attached once per holder. absoluteAdapterPosition is read at click time,
        // so a reused holder reports its current row, or RecyclerView.NO_POSITION while it is not
        // bound.
        cell.setOnClickListener {
            onItemClickListener?.onItemClicked(this, holder, holder.absoluteAdapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int = colors.size

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = colors[position]
        holder.cell.color = color
        if (color == selectedColor) {
            holder.cell.borderColor = ContextCompat.getColor(context, R.color.qz_primary_color)
            holder.cell.borderWidth = QuartzUtil.dpToPxFloat(3f, context)
        } else {
            holder.cell.borderColor = ContextCompat.getColor(context, R.color.editor_color_cell_border_color)
            holder.cell.borderWidth = QuartzUtil.dpToPxFloat(1f, context)
        }
        // Forces a redraw after the colour and border changes.
        holder.cell.invalidate()
    }

    class ColorViewHolder(val cell: ColorCellView) : RecyclerView.ViewHolder(cell)
}
