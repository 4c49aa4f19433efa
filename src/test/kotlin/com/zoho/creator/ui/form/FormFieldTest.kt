/*
 * Runs form field layouts inside a FormFragment added to a ZCBaseActivity under Robolectric. Each
 * test instance builds the activity and fragment, clears the shared files map and registers
 * PickedFiles under "test.picked", so content URIs in the tests resolve to entries in that map.
 * addField builds a ZCField with an empty record value and has the fragment lay it out. idle
 * advances the main looper so that posted focus and scroll work runs. The tests cover
 * FocusFieldUtil.setFocusForField on name and address parts, and the file-upload path from picker
 * result through preview, size and read errors to upload.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.welvivan.microonda.idleUntil
import com.welvivan.microonda.pointAppAtStandInServer
import com.welvivan.microonda.stubs.FormFileUploadRoutes
import com.zoho.creator.framework.model.components.form.FocusField
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.form.fileUpload.FileUploadActivityResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import java.util.Base64

/** Focusing a field and using a file-upload field, with field layouts inside the form fragment. */
@RunWith(RobolectricTestRunner::class)
class FormFieldTest {

    /** Serves picked files: name to (MIME type, reported size, bytes). */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * An unknown name gives a null type.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        /**
         * Answers with one row of display name and size. The size is the one stored in the map,
         * not the byte count, and an unknown name gives null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
            files[uri.lastPathSegment]?.let { (_, size) ->
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, size)) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // An unknown name throws FileNotFoundException, which is how "gone.pdf" fails to load.
            // The bytes are written to a temporary file because ParcelFileDescriptor.open needs a
            // real file.
            val bytes = files[uri.lastPathSegment]?.third ?: throw FileNotFoundException(uri.toString())
            val file = File.createTempFile("picked", null).apply { writeBytes(bytes) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Read-only: writes change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
    private val activity = Robolectric.buildActivity(ZCBaseActivity::class.java).setup().get()
    /**
     * commitNow adds the fragment at once, so requireView works in the first test line.
     */
    private val form = FormFragment().also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    init {
        // files lives in the companion and is shared by every instance, so it is cleared for each
        // test.
        files.clear()
        Robolectric.setupContentProvider(PickedFiles::class.java, "test.picked")
    }

    /**
     * The field name is "f" plus the type. Its ZCRecordValue is made before setUp runs, so setUp
     * changes a field that already has a value.
     */
    private fun addField(type: ZCFieldType, setUp: ZCField.() -> Unit = {}): ZCFieldlLayoutAndroid =
        form.addFieldLayout(ZCField("f" + type, type, "Field").apply { recordValue = ZCRecordValue(this); setUp() })

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun focusingLastNameShowsKeyboardOnItAndScrollsTheFormToIt() {
        // Eight single-line fields push the name field below the visible part of the form, which
        // the assertion on lastName checks.
        repeat(8) { addField(ZCFieldType.SINGLE_LINE) }
        val name = addField(ZCFieldType.NAME) {
            isFirstName = true; isLastName = true; firstNameLabelName = "First"; lastNameLabelName = "Last"
        }
        idle(100)
        val scroll = form.requireView().findViewById<NestedScrollView>(R.id.scrollview)
        val lastName = name.findViewById<ZCCustomEditText>(R.id.fieldValueEditTextLastName)
        assertFalse(lastName.getGlobalVisibleRect(Rect()))

        // "Last" matches the last-name label set above, so that part gets focus. Index 0 is passed
        // here.
        FocusFieldUtil.setFocusForField(FocusField(name.field, "Last"), name, 0, activity, activity, form.requireView(), false)
        idle(1000)
        assertTrue(lastName.hasFocus())
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The shadow reports whether the keyboard was asked to show.
        assertTrue(shadowOf(imm).isSoftInputVisible)
        assertTrue(scroll.scrollY > 0)
        assertTrue(lastName.getGlobalVisibleRect(Rect()))
    }

    @Test
    fun prefixAndAddressPartsAreLaidOutAndFocused() {
        val name = addField(ZCFieldType.NAME) { isPrefix = true; isSuffix = true; prefixLabelName = "Title"; suffixLabelName = "Suffix" }
        val address = addField(ZCFieldType.ADDRESS) {
            isAddressLine1 = true; isAddressLine2 = true; isDistrictCity = true; isStateProvince = true; isPostalCode = true; isCountry = true
            addressLine1LabelName = "Line 1"; addressLine2LabelName = "Line 2"; districtCityLabelName = "City"
            stateProvinceLabelName = "State"; postalCodeLabelName = "Postcode"; countryLabelName = "Country"
        }
        idle(100)
        // Collects the hints of the visible parts in the given id order. Name shows only Title and
        // Suffix because first and last name are never turned on.
        fun hints(layout: ZCFieldlLayoutAndroid, vararg ids: Int) =
            ids.map { layout.findViewById<ZCCustomEditText>(it) }.filter { it.visibility == View.VISIBLE }.map { it.hint.toString() }
        assertEquals(listOf("Title", "Suffix"), hints(name, R.id.fieldValueEditTextPrefix, R.id.fieldValueEditTextFirstName,
            R.id.fieldValueEditTextLastName, R.id.fieldValueEditTextSuffix))
        assertEquals(listOf("Line 1", "Line 2", "City", "State", "Postcode", "Country"), hints(address, R.id.fieldValueEditTextAddressLine1,
            R.id.fieldValueEditTextAddressLine2, R.id.fieldValueEditTextCity, R.id.fieldValueEditTextState,
            R.id.fieldValueEditTextPostalCode, R.id.fieldValueEditTextCountry))

        // With no part named, the prefix is the first shown part: it is opened by a click, not the keyboard.
        var prefixClicked = false
        // Replacing the listener turns any click into a recorded flag.
        name.findViewById<View>(R.id.fieldValueEditTextPrefix).setOnClickListener { prefixClicked = true }
        val focusName = FocusField(name.field, null)
        FocusFieldUtil.setFocusForField(focusName, name, 0, activity, activity, form.requireView(), false)
        idle(1000)
        // setFocusForField writes the label of the part it chose back into the FocusField.
        assertEquals("Title", focusName.subfieldName)
        assertTrue(prefixClicked)

        // Index 1 is the address field, the second added; "Postcode" matches the postal code
        // label.
        FocusFieldUtil.setFocusForField(FocusField(address.field, "Postcode"), address, 1, activity, activity, form.requireView(), false)
        idle(1000)
        assertTrue(address.findViewById<ZCCustomEditText>(R.id.fieldValueEditTextPostalCode).hasFocus())
    }

    @Test
    fun pickedPngIsPreviewedSelectedAndStoredOnTheServer() {
        pointAppAtStandInServer()
        // The reported size equals the real byte count, so the size check passes.
        files["dot.png"] = Triple("image/png", png.size.toLong(), png)
        val upload = addField(ZCFieldType.FILE_UPLOAD)
        // Tapping the field starts an ACTION_GET_CONTENT picker; receiveResult then delivers the
        // picked URI as the picker's result.
        upload.findViewById<View>(R.id.mediaFieldValueEditText).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.picked/dot.png")))

        val recValue = upload.recValue!!
        // The upload runs in the background; the wait allows up to 30 seconds for the server's id
        // to reach the record value.
        idleUntil(30_000) { recValue.fileValueId != null }
        assertTrue(recValue.isFileSelected)
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.previewLayoutAfterSelect).visibility)
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.previewImageLayout).visibility)
        assertNotNull(upload.findViewById<ImageView>(R.id.previewImageView).drawable)
        // The id is the key into FormFileUploadRoutes.files, which lets the test check the stored
        // name, bytes and user.
        val stored = FormFileUploadRoutes.files.getValue(recValue.fileValueId!!)
        assertEquals("dot.png", stored.file.fileName)
        assertArrayEquals(png, stored.file.bytes)
        assertEquals("stand-in-user-1", stored.userId)
    }

    @Test
    fun fileOver50MbAndUnreadableFileShowTheirMessagesAndLeaveTheFieldEnabled() {
        // The reported size is 51,000,000 bytes though only 4 exist, so only the size check can
        // reject it. "gone.pdf" is not in the map, so opening it fails.
        files["big.pdf"] = Triple("application/pdf", 51_000_000L, ByteArray(4))
        for ((uri, message) in listOf("big.pdf" to R.string.form_label_filesizeexceeds, "gone.pdf" to R.string.file_cannot_be_loaded)) {
            val upload = addField(ZCFieldType.FILE_UPLOAD)
            // The result is delivered straight to the field, without a picker.
            upload.onFileUploadActivityResult(FileUploadActivityResult(FileUploadActivityResult.STATUS_FILE_SELECTED, Uri.parse("content://test.picked/$uri")))
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(message), dialog.findViewById<TextView>(android.R.id.message).text.toString())
            dialog.dismiss()
            // After the dialog is dismissed, the field is enabled again, the progress bar is gone
            // and no file is selected.
            assertTrue(upload.findViewById<View>(R.id.mediaFieldValueEditText).isEnabled)
            assertEquals(View.GONE, form.requireView().findViewById<View>(R.id.form_progressbar_layout).visibility)
            assertFalse(upload.recValue!!.isFileSelected)
        }
        // At least one log message starts with this event text.
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("event 4020") })
    }

    companion object {
        /**
         * Robolectric creates the provider itself, so it has no reference to the test instance and
         * reaches the map through the companion.
         */
        val files = HashMap<String, Triple<String, Long, ByteArray>>()
    }
}
