/*
 * Groups stateless helpers for number and timestamp formatting, bitmap saving and loading, email
 * checks, clickable text links, dp conversion, text file writing, and the fixed path of the
 * downloaded APK in the external cache. No state is held between calls; each function works only
 * on its arguments or on fixed paths.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.Spannable
import android.text.Spanned
import android.text.Selection
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.UserProfile

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

object AppUtil {

    fun integerToStringNoDecimal(n: Int): String {
        // The US locale keeps the grouping separator a comma on any device, so 1234567 becomes
        // "1,234,567".
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("#,###")
        return formatter.format(n.toLong())
    }

    /**
     * Writes the bitmap to cacheDir/avatar.jpg as a quality-100 JPEG, overwriting it on each call,
     * and returns null if any step throws.
     */
    fun toFile(context: Context, bmp : Bitmap): File? {
        return try {
            val file = File(context.cacheDir, "avatar.jpg")
            file.createNewFile()

            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            val bitmapData = bos.toByteArray()

            //write the bytes in file
            FileOutputStream(file).use { it.write(bitmapData) }
            file
        } catch (e: Exception){
            null
        }
    }

    fun setProfilePic(imageView : ImageView){
        imageView.setImageBitmap(BitmapFactory.decodeFile(UserProfile.avatar_cache))
    }

    fun setProfilePic(imageView : ImageView, intent: Intent){
        // The intent's data URI string is used as a file path, and decodeFile returns null when it
        // cannot decode it, which clears the image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(intent.data.toString()))
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) { false } else { Patterns.EMAIL_ADDRESS.matcher(target).matches() }
    }

    /**
     * The extension below compiles to the same JVM signature, makeLinks(TextView, Pair[]), so this
     * wrapper is renamed to avoid the clash.
     */
    @JvmName("makeLinksOn")
    fun makeLinks(textView: TextView, vararg links: Pair<String, View.OnClickListener>) = textView.makeLinks(*links)

    /**
     * Turns the first occurrence of each phrase into a clickable span that calls its listener.
     * Phrases that are not found are skipped.
     */
    fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(this.text)
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Clearing the selection after a click removes the press highlight left on the
                    // span.
                    Selection.setSelection((view as TextView).text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
                override fun updateDrawState(ds: TextPaint) {
                    // Links take the view's current text colour, and super then applies it with an
                    // underline.
                    ds.linkColor = this@makeLinks.currentTextColor
                    super.updateDrawState(ds)
                }
            }
            val startIndexOfLink = this.text.toString().indexOf(link.first)
            // A phrase is linked only when it is found and the whole text is longer than the
            // phrase, so a phrase equal to the entire text gets no span.
            if (startIndexOfLink >= 0 && this.text.length > link.first.length) {
                spannableString.setSpan(
                    clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        this.setText(spannableString, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod the spans get no clicks. highlightColor is the colour shown
        // while a link is pressed.
        this.movementMethod = LinkMovementMethod.getInstance()
        this.highlightColor = ResourcesCompat.getColor(this.resources, R.color.blue1, null)
    }

    fun dpToPx(dp: Float): Float {
        // Uses the system display density, so 16dp at density 2.0 gives 32px.
        return dp * Resources.getSystem().displayMetrics.density
    }

    fun getDateTimeStamp(): String{
        val date = Calendar.getInstance().time
        // Short date with medium time, which includes seconds, in US format from the device clock
        // and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US).format(date)
    }

    /**
     * Overwrites the file with the string's UTF-8 bytes. Errors are printed rather than thrown,
     * and the stream is closed either way.
     */
    fun writeTextData(file: File, data: String) {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            fos.write(data.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (ee: IOException) {
                ee.printStackTrace()
            }
        }
    }

    fun createFileApk(context: Context): File {
        // Creates the apk folder if needed but not the file. ApkInstaller downloads into this path
        // and deleteFileApk removes the same file.
        val dir = File(context.externalCacheDir, "apk")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "MyNeo.apk")
    }

    fun deleteFileApk(context: Context) {
        val f = File(context.externalCacheDir, "apk/MyNeo.apk")
        f.delete()
    }
}
