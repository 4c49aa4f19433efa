/*
 * Moves input focus to a form field and draws attention to it by scrolling it into view, opening
 * the keyboard or simulating a click, and flashing a themed border. setFocusForField picks the
 * target from the field type, then either handles a name or address text subfield directly or goes
 * through applyFocus. After a 10 ms post, applyFocus calls focusOnView to scroll, may schedule a
 * click 800 ms later, and runs animateStrokeColor. Scrolling goes through smoothScrollBy or
 * smoothScrollTo, which are posted on the scroll view and dispatched by its concrete type.
 */
package com.zoho.creator.ui.form

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import com.zoho.creator.customviews.CustomNestedScrollView
import com.zoho.creator.framework.model.components.form.FocusField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText

object FocusFieldUtil {
    /**
     * Entry point for focusing a field. selectedIndex only affects animateStrokeColor, where 2 or
     * 3 selects the layered background variant. additionalView must be non-null for any scrolling
     * to happen.
     */
    fun setFocusForField(focusField: FocusField, fieldLayout: ZCFieldlLayoutAndroid, selectedIndex: Int, mContext: Context, mActivity: ZCBaseActivity, additionalView: View?, forceFocus: Boolean) {
        // Each branch of the when overwrites these flags for its type. The NAME and ADDRESS
        // branches do their own focusing, so their flag values never reach the final call.
        var awaitClickEventForField = true
        var isFocusOnlyField = false
        val zcField = focusField.zcField
        when(zcField.type) {
            ZCFieldType.NAME -> {
                // If no subfield is named, the first enabled subfield in prefix, first, last,
                // suffix order is chosen. If none is enabled, the name becomes an empty string.
                if(focusField.subfieldName.isNullOrEmpty() && awaitClickEventForField) {
                    focusField.subfieldName = if(zcField.isPrefix) {
                        zcField.prefixLabelName
                    }
                    else if(zcField.isFirstName) {
                        zcField.firstNameLabelName
                    }
                    else if (zcField.isLastName) {
                        zcField.lastNameLabelName
                    }
                    else if (zcField.isSuffix) {
                        zcField.suffixLabelName
                    }
                    else {
                        ""
                    }
                }

                // The prefix goes through applyFocus with a click awaited, so the page scrolls and
                // the prefix view gets performClick 800 ms later instead of the keyboard.
                if(focusField.subfieldName.equals(zcField.prefixLabelName) && zcField.isPrefix) {
                    applyFocus(fieldLayout, fieldLayout.findViewById<View>(R.id.fieldValueEditTextPrefix) as ZCCustomEditText, mContext, mActivity, additionalView, forceFocus, selectedIndex, zcField.type, true)
                } else {
                    // Each other subfield matches only if its label equals the chosen name and the
                    // subfield is enabled.
                    val subFieldView = if(focusField.subfieldName.equals(zcField.firstNameLabelName) && zcField.isFirstName){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextFirstName) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals((zcField.lastNameLabelName)) && zcField.isLastName){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextLastName) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals((zcField.suffixLabelName)) && zcField.isSuffix){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextSuffix) as ZCCustomEditText
                    } else {
                        null
                    }
                    // A matching text subfield gets focus, the keyboard and the border flash at
                    // once, with no scroll and no delay.
                    subFieldView?.let {
                        showKeyboard(subFieldView, mContext)
                        animateStrokeColor(fieldLayout, selectedIndex, mContext)
                    } ?: run {
                        applyFocus(fieldLayout, null, mContext, mActivity, additionalView, forceFocus, selectedIndex, zcField.type, false)
                    }
                }
            }
            ZCFieldType.ADDRESS -> {
                if(focusField.subfieldName.isNullOrEmpty() && awaitClickEventForField) {
                    focusField.subfieldName = if(zcField.isAddressLine1) {
                        zcField.addressLine1LabelName
                    }
                    else if(zcField.isAddressLine2) {
                        zcField.addressLine2LabelName
                    }
                    else if (zcField.isDistrictCity) {
                        zcField.districtCityLabelName
                    }
                    else if (zcField.isStateProvince) {
                        zcField.stateProvinceLabelName
                    }
                    else if (zcField.isPostalCode) {
                        zcField.postalCodeLabelName
                    }
                    else if (zcField.isCountry) {
                        zcField.countryLabelName
                    }
                    else {
                        ""
                    }
                }
                // Country is the one address subfield that is clicked rather than typed into,
                // mirroring the name prefix.
                if(focusField.subfieldName.equals(zcField.countryLabelName) && zcField.isCountry) {
                    applyFocus(fieldLayout, fieldLayout.findViewById<View>(R.id.fieldValueEditTextCountry) as ZCCustomEditText, mContext, mActivity, additionalView, forceFocus, selectedIndex, zcField.type, true)
                } else {
                    val subFieldView = if(focusField.subfieldName.equals((zcField.addressLine1LabelName)) && zcField.isAddressLine1){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextAddressLine1) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals((zcField.addressLine2LabelName)) && zcField.isAddressLine2){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextAddressLine2) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals((zcField.districtCityLabelName)) && zcField.isDistrictCity){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextCity) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals(zcField.stateProvinceLabelName) && zcField.isStateProvince){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextState) as ZCCustomEditText
                    } else if(focusField.subfieldName.equals((zcField.postalCodeLabelName)) && zcField.isPostalCode){
                        fieldLayout.findViewById<View>(R.id.fieldValueEditTextPostalCode) as ZCCustomEditText
                    } else {
                        null
                    }
                    subFieldView?.let {
                        showKeyboard(subFieldView, mContext)
                        animateStrokeColor(fieldLayout, selectedIndex, mContext)
                    } ?: run {
                        applyFocus(fieldLayout, null, mContext, mActivity, additionalView, forceFocus, selectedIndex, zcField.type, false)
                    }
                }
            }
            ZCFieldType.SIGNATURE -> {
                // With no file path, value or file id stored, the click stays awaited. Once a
                // signature exists, the field is only scrolled to and flashed. getRecordValue()
                // must be non-null, since each !! throws otherwise.
                if(zcField.getRecordValue()!!.getFilePath().isNullOrEmpty() && zcField.getRecordValue()!!.value.isNullOrEmpty() && zcField.getRecordValue()!!.fileValueId.isNullOrEmpty()) {
                    isFocusOnlyField = false
                }
                else {
                    awaitClickEventForField = false
                    isFocusOnlyField = false
                }
            }
            // The reverse of signature: an empty upload field is not clicked, and one that already
            // holds a file keeps the awaited click.
            ZCFieldType.FILE_UPLOAD -> {
                if(zcField.getRecordValue()!!.getFilePath().isNullOrEmpty() && zcField.getRecordValue()!!.value.isNullOrEmpty() && zcField.getRecordValue()!!.fileValueId.isNullOrEmpty()) {
                    awaitClickEventForField = false
                    isFocusOnlyField = false
                }
                else {
                    isFocusOnlyField = false
                }
            }
            // Checkbox fields are never clicked; they are only scrolled to and flashed.
            ZCFieldType.DECISION_CHECK_BOX -> {
                awaitClickEventForField = false
                isFocusOnlyField = false
            }
            // Typed input fields still await a click and are marked focus-only. This makes
            // focusOnView reserve room for the keyboard and suggestions bar and skip the centring
            // offset.
            ZCFieldType.SINGLE_LINE,
            ZCFieldType.MULTI_LINE,
            ZCFieldType.RICH_TEXT,
            ZCFieldType.EMAIL,
            ZCFieldType.URL,
            ZCFieldType.NUMBER,
            ZCFieldType.DECIMAL,
            ZCFieldType.CURRENCY,
            ZCFieldType.PERCENTAGE,
            ZCFieldType.PHONE_NUMBER -> {
                awaitClickEventForField = true
                isFocusOnlyField = true
            }
            else -> {
                awaitClickEventForField = true
                isFocusOnlyField = false
            }
        }
        // NAME and ADDRESS already focused their subfield above, so only the other types take this
        // path.
        if(!(zcField.type == ZCFieldType.NAME || zcField.type == ZCFieldType.ADDRESS)) {
            applyFocus(fieldLayout, null, mContext, mActivity, additionalView, forceFocus, selectedIndex, zcField.type, awaitClickEventForField, isFocusOnlyField)
        }
    }

    /**
     * Everything runs 10 ms later on the field's queue. The click, if awaited, goes to the
     * subfield view when given, otherwise to the field's own doFieldClick. It fires 800 ms after
     * scrolling starts, while the border flash starts together with the scroll.
     */
    private fun applyFocus(fieldLayoutAndroid: ZCFieldlLayoutAndroid, subfieldView: View?, mContext: Context, mActivity: ZCBaseActivity, additionalView: View?, forceFocus: Boolean, selectedIndex: Int, zcFieldType: ZCFieldType, awaitClickEventForField: Boolean = false, isFocusOnlyField: Boolean = false) {
        fieldLayoutAndroid.postDelayed({
            focusOnView(fieldLayoutAndroid, mContext, mActivity, additionalView, forceFocus, zcFieldType, isFocusOnlyField)
            if(awaitClickEventForField) {
                if(subfieldView != null) {
                    subfieldView.postDelayed({ subfieldView.performClick() }, 800)
                } else {
                    fieldLayoutAndroid.postDelayed({ fieldLayoutAndroid.doFieldClick() }, 800)
                }
            }
            animateStrokeColor(fieldLayoutAndroid, selectedIndex, mContext)
        }, 10)
    }

    /**
     * Puts the cursor after the last character, then asks the input method to show the soft
     * keyboard 100 ms later.
     */
    fun showKeyboard(editText: ZCCustomEditText, mContext: Context) {
        editText.requestFocus()
        editText.setSelection(editText.text.length)
        editText.postDelayed({
            val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    /**
     * Scrolls the page so the field is visible, and does nothing when additionalView is null. The
     * scroll view is the activity's page scroll view, or else the one inside additionalView.
     */
    private fun focusOnView(
        view: View,
        context: Context,
        mActivity: ZCBaseActivity,
        additionalView: View?,
        forceFocus: Boolean,
        zcFieldType: ZCFieldType,
        isFocusOnlyField: Boolean
    ) {
        additionalView?.let {
            val mainScrollView = mActivity.findViewById<View>(R.id.pageScrollView)?: additionalView.findViewById(R.id.scrollview)
            val screenHeight = view.rootView.height
            val myLoc = IntArray(2)
            val fieldLayoutParent = view.parent as ViewGroup
            // The parent is invalidated before the field's on-screen position is read.
            fieldLayoutParent.invalidate()
            view.getLocationOnScreen(myLoc)
            val navigationBarHeight = ZCBaseUtil.getNavigationBarHeight(context)
            // This is how far the field's bottom edge plus the navigation bar falls below the
            // screen bottom. For example, screen 2000, field top 1900, height 150 and nav bar 100
            // give 1900 - 2000 + 150 + 100 = 150.
            val jumpSteps = myLoc[1] - screenHeight + (view.bottom - view.top) + navigationBarHeight
            if (jumpSteps > 0) {
                val suggestionsParentLayout = mActivity.findViewById<RelativeLayout>(R.id.suggestions_parent_layout)
                // For focus-only fields, the keyboard height is added so the field lands above it.
                // Number and phone fields use the number-pad height, and status and navigation bar
                // heights are subtracted.
                val keyboardHeight = if(isFocusOnlyField) {
                    val rawKeyboardHeight = if(!ZCFieldType.isNumberField(zcFieldType) && ZCFieldType.PHONE_NUMBER != zcFieldType) {
                        ZCFormUtil.getKeyboardHeight(mActivity)
                    } else {
                        ZCFormUtil.getKeyboardHeightForNumberPad(mActivity)
                    }
                    rawKeyboardHeight - ZCBaseUtil.getStatusBarHeight(context) - navigationBarHeight
                } else {
                    0
                }
                var suggestionsBarHeight = 0
                if(isFocusOnlyField) {
                    if(suggestionsParentLayout != null) {
                        // measure(0, 0) measures with an unspecified spec. A zero result falls
                        // back to 53 dp, and the bar counts only when its layout exists and the
                        // field is focus-only.
                        suggestionsParentLayout.measure(0, 0)
                        suggestionsBarHeight = suggestionsParentLayout.measuredHeight
                        suggestionsBarHeight = if(suggestionsBarHeight != 0) {
                            suggestionsBarHeight
                        } else {
                            ZCBaseUtil.dp2px(53f, context)
                        }
                    }
                }
                // Non-focus-only fields are pushed further toward mid-screen. With screen 2000,
                // nav bar 100 and height 150, this gives 1000 - 100 - 150 + 100 = 850, so with the
                // 150 above the total scroll is 1000.
                val defaultScroll = if(!isFocusOnlyField) {
                    (screenHeight / 2) - navigationBarHeight - (view.bottom - view.top) + 100
                } else {
                    0
                }
                smoothScrollBy(mainScrollView, 0, jumpSteps + keyboardHeight + suggestionsBarHeight + defaultScroll)
            } else if (myLoc[1] < ZCBaseUtil.getStatusBarHeight(context) + ZCBaseUtil.dp2px(56f, context) ) {
                // Focus-only fields are aligned with the top of the scroll content. Others are
                // left about half a screen, less the top bars and 100 px, below it.
                val scrollSteps = if(!isFocusOnlyField) {
                    (screenHeight / 2 ) - ZCBaseUtil.getStatusBarHeight(context) - ZCBaseUtil.dp2px(56f, context) - 100
                } else {
                    0
                }
                val child = Point()
                // The field's y offset within the scroll view's content is used as an absolute
                // scroll target.
                getDeepChildOffset(mainScrollView as ViewGroup, fieldLayoutParent, view, child)
                val afterScrollYValue = child.y.minus(scrollSteps)
                smoothScrollTo(mainScrollView, 0, afterScrollYValue)
            }
        }
    }

    /**
     * Adds each view's left and top while walking up from the child until its parent is the scroll
     * view. The scroll view must be an ancestor, otherwise the walk reaches a parent that is not a
     * ViewGroup and the cast throws.
     */
    private fun getDeepChildOffset(mainScrollView: ViewGroup, parent: ViewGroup, child: View, accumulatedOffset: Point) {
        accumulatedOffset.x = accumulatedOffset.x + child.left
        accumulatedOffset.y = accumulatedOffset.y + child.top
        if (parent == mainScrollView) {
            return
        }
        getDeepChildOffset(mainScrollView, parent.parent as ViewGroup, child = parent, accumulatedOffset)
    }

    private fun smoothScrollTo(mainScrollView: View, x: Int, y: Int) {
        // Posted so the scroll runs after pending layout. Views of any type not listed below are
        // left unscrolled.
        mainScrollView.post {
            when(mainScrollView) {
                is ScrollView -> {
                    mainScrollView.smoothScrollTo(x, y)
                }
                is NestedScrollView -> {
                    mainScrollView.smoothScrollTo(x, y)
                }
                is CustomNestedScrollView -> {
                    mainScrollView.smoothScrollTo(x, y)
                }
            }
        }
    }


    private fun smoothScrollBy(mainScrollView: View, x: Int, y: Int) {
        // Relative counterpart of smoothScrollTo, with the same posting and type dispatch.
        mainScrollView.post {
            when(mainScrollView) {
                is ScrollView -> {
                    mainScrollView.smoothScrollBy(x, y)
                }
                is NestedScrollView -> {
                    mainScrollView.smoothScrollBy(x, y)
                }
                is CustomNestedScrollView -> {
                    mainScrollView.smoothScrollBy(x, y)
                }
            }
        }
    }

    /**
     * Builds a 2 dp theme-colour stroke with 3 dp corners. Each call replaces the target's
     * background, so any earlier background on it is lost.
     */
    private fun animateStrokeColor(fieldLayoutAndroid: LinearLayout, selectedIndex: Int, mContext: Context) {
        val backgroundDrawable = GradientDrawable()
        val gradientDrawable = GradientDrawable()
        val themeColor = ZCBaseUtil.getThemeColor(mContext)
        gradientDrawable.setStroke(ZCBaseUtil.dp2px(2, mContext), themeColor)
        gradientDrawable.cornerRadius = ZCBaseUtil.dp2pxFloat(3, mContext)
        // For selectedIndex 2 or 3, the stroke is layered over a solid field-value colour and set
        // on the inner fieldLayout child. Otherwise the stroke alone becomes the outer layout's
        // background.
        if(selectedIndex == 2 || selectedIndex == 3) {

            backgroundDrawable.setColor(mContext.resources.getColor(R.color.right_left_form_fieldvalue_bg))
            val layerDrawable = LayerDrawable(arrayOf(backgroundDrawable, gradientDrawable))
            val fieldLayout = fieldLayoutAndroid.findViewById<View>(R.id.fieldLayout)
            fieldLayout.background = layerDrawable

        } else {
            fieldLayoutAndroid.background = gradientDrawable
        }

        //Fading
        val colorAlphaAnimation = ObjectAnimator.ofPropertyValuesHolder(
            gradientDrawable,
            PropertyValuesHolder.ofInt("alpha", 0, 0xff, 0)
        )
        colorAlphaAnimation.target = gradientDrawable
        colorAlphaAnimation.duration = 1000
        colorAlphaAnimation.start()
    }
}
