/*
 * Shows a full-height, non-draggable sheet whose edit field copies the overlay's text, width,
 * size, color, font style and fill style, then raises the keyboard and moves the cursor to the
 * end. The sheet closes from the done button, a tap on the root view, a back press, the sheet
 * reaching the hidden state, or the keyboard going away. Each of these ends in onDismiss, which
 * reports the text only when it changed and then calls the listener's onDismiss. The back callback
 * is registered on the host activity in onCreate and removed on back, on dismiss and on destroy.
 */
package com.zoho.quartz.editor.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.TextStyle
import com.zoho.quartz.util.text.OutlinedEditText
import com.zoho.quartz.util.text.TextHighlighter

/**
 * Edits a text overlay's text in a full-height sheet. Instances are created through getInstance,
 * and the listener hears about a changed text once, on dismiss. One the fragment manager recreates
 * has no overlay or listener, so it closes.
 */
internal class TextInputBottomSheet : BottomSheetDialogFragment() {

    /**
     * onTextValueUpdated gets the edited text at most once per dismissal, and only when it differs
     * from the overlay's text; onDismiss is then called on every dismissal.
     */
    interface TextInputListener {
        fun onTextValueUpdated(text: String)
        fun onDismiss()
    }

    private var textOverlay: TextOverlay? = null
    /**
     * Pixel width written into the edit field's layout params; it stays 0 unless getInstance sets
     * it.
     */
    private var overlayWidth = 0
    /**
     * Multiplier on the overlay's textSizeDp, so 24 with a scale of 0.5 gives a text size of 12.
     */
    private var scale = 1f
    private var textValueListener: TextInputListener? = null
    /**
     * Assigned in onViewCreated, so dispatchTextUpdate and focusToInputEditText only work once the
     * view exists.
     */
    private lateinit var editText: OutlinedEditText
    private lateinit var mActivity: AppCompatActivity
    private var dismissOnStop = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws a ClassCastException if the host activity is not an AppCompatActivity.
        mActivity = requireActivity() as AppCompatActivity
        setStyle(STYLE_NORMAL, R.style.QuartzTextInputBottomSheetDialogTheme)
        // The callback is enabled from construction, so while it is registered it takes back
        // presses ahead of the activity's earlier callbacks.
        mActivity.onBackPressedDispatcher.addCallback(onBackPressedCallback)
        if (textOverlay == null) dismissAllowingStateLoss()
    }

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The callback removes itself first so that later back presses are no longer caught by
            // a sheet that is closing.
            remove()
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.qz_editor_text_input_layout, container, false)
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editText = view.findViewById(R.id.text_input_edittext)
        // Without an overlay the field starts empty.
        editText.setText(textOverlay?.text ?: "")
        val layoutParams = editText.layoutParams
        // The field takes the overlay's width instead of the width from the layout file.
        layoutParams.width = overlayWidth
        editText.layoutParams = layoutParams
        textOverlay?.let { configureEditText(it, editText) }
        view.findViewById<View>(R.id.title_bar_container).visibility = View.GONE

        val overlayInputButton = view.findViewById<ImageView>(R.id.done_button)
        overlayInputButton.visibility = View.VISIBLE
        overlayInputButton.imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(mActivity, R.color.editor_text_overly_input_color))

        view.findViewById<ImageView>(R.id.back_button).visibility = View.GONE
        overlayInputButton.setOnClickListener {
            dismiss()
        }
        // A tap on the sheet's root outside the field closes the sheet, and that also commits the
        // text through onDismiss.
        view.setOnClickListener {
            dismiss()
        }
    }

    private fun configureEditText(
        overlay: TextOverlay,
        text: OutlinedEditText
    ) {

        // The overlay size is scaled before use, so textSizeDp 30 with scale 2 gives 60.
        text.setTextSize(overlay.textStyle.textSizeDp * scale)
        text.setTextColor(overlay.textStyle.textColor)
        text.setTypeface(
            text.typeface, when (overlay.textStyle.fontStyle) {
                TextStyle.FontStyle.REGULAR -> Typeface.NORMAL
                TextStyle.FontStyle.BOLD -> Typeface.BOLD
                TextStyle.FontStyle.ITALIC -> Typeface.ITALIC
                TextStyle.FontStyle.BOLD_ITALIC -> Typeface.BOLD_ITALIC
            })

        // Only FILL uses the overlay's fillAlpha, and only OUTLINE turns on letter outlines; any
        // other value leaves the field's current style unchanged.
        when (overlay.textStyle.fillStyle) {
            TextStyle.FillStyle.FILL -> {
                text.fillAlpha = overlay.textStyle.fillAlpha
                text.style = TextHighlighter.Style.FILL
                text.setLetterOutlineEnabled(false)
            }

            TextStyle.FillStyle.TRANSPARENT_FILL -> {
                text.style = TextHighlighter.Style.TRANSPARENT_FILL
                text.setLetterOutlineEnabled(false)
            }

            TextStyle.FillStyle.OUTLINE -> {
                text.style = TextHighlighter.Style.STROKE
                text.setLetterOutlineEnabled(true)
            }

            TextStyle.FillStyle.NONE -> {
                text.style = TextHighlighter.Style.NONE
                text.setLetterOutlineEnabled(false)
            }
            else -> {}
        }
    }

    private fun dispatchTextUpdate() {
        val newText = editText.text.toString()
        // When there is no overlay, null never equals the text, so even an empty string is
        // reported.
        if (textOverlay?.text != newText) {
            textValueListener?.onTextValueUpdated(newText)
        }
    }

    /**
     * The order of calls means the listener receives the new text before it hears about the
     * dismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onBackPressedCallback.remove()
        dispatchTextUpdate()
        textValueListener?.onDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Runs once the dialog is shown, when the design_bottom_sheet view can be found.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                BottomSheetBehavior.from(sheet).let { behavior ->
                    behavior.isDraggable = false
                    // Even with dragging turned off, reaching the hidden state goes through
                    // dismiss, so the text is still reported.
                    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onStateChanged(bottomSheetView: View, newState: Int) {
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                dismiss()
                            }
                        }

                        override fun onSlide(bottomSheetView: View, slideOffset: Float) {}
                    })
                    val sheetLayoutParams = sheet.layoutParams
                    // A MATCH_PARENT height together with the expanded state makes the sheet cover
                    // the full height of the window.
                    sheetLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    sheet.layoutParams = sheetLayoutParams
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            focusToInputEditText()
            // Moves the cursor to the end of the text after a 200 ms delay.
            editText.postDelayed({ editText.setSelection(editText.length()) }, 200)
            dialog.window?.let { w ->
                // Close the sheet once the keyboard is hidden
                w.decorView.setOnApplyWindowInsetsListener { _, insets ->
                    val imeVisible = WindowInsetsCompat.toWindowInsetsCompat(insets)
                        .isVisible(WindowInsetsCompat.Type.ime())
                    if (imeVisible.not()) {
                        dismiss()
                    }
                    insets
                }
            }
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Posting waits until the view is ready, and this runs on every resume, so the keyboard
        // comes back when the user returns to the screen.
        editText.post {
            focusToInputEditText()
        }
    }

    override fun onStop() {
        if (dismissOnStop) {
            dismissAllowingStateLoss()
        }
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        onBackPressedCallback.remove()
    }

    private fun focusToInputEditText() {
        // The keyboard is requested only when the field actually takes focus, and SHOW_IMPLICIT
        // marks the request as not made explicitly by the user.
        if (editText.requestFocus()) {
            (mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    companion object {

        /**
         * @param textOverlay TextOverlay object
         * @param scale scale applied to the overlay's text size
         */
        fun getInstance(
            textOverlay: TextOverlay,
            scale: Float,
            overlayWidth: Int,
            listener: TextInputListener?
        ): TextInputBottomSheet =
            TextInputBottomSheet().apply {
                this.textOverlay = textOverlay
                this.scale = scale
                this.textValueListener = listener
                this.overlayWidth = overlayWidth
            }
    }
}
