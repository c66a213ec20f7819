package eu.zalbero.telegrammessagepreview2

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch

class CustomizationActivity: Activity() {

    val settings = TelegramWidgetConfig()

    var id = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set cancelled first, so backing out or finishing early tells the widget host that setup
        // was abandoned.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_customization)

        val b = intent.extras
        // Missing extras fall back to 0, the same value as INVALID_APPWIDGET_ID, so both cases
        // reach the check below.
        id = b?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: 0

        // Drop any stored settings for this id before the user picks new ones.
        TelegramWidgetConfig.clear(this, id);

        listOf<Switch>(
            findViewById(R.id.settings_light_theme),
            findViewById(R.id.settings_messages_instead_of_chats),
            findViewById(R.id.settings_short_variant),
            findViewById(R.id.settings_force_small),
            findViewById(R.id.settings_force_large)
        ).forEach { s ->
            s.setOnCheckedChangeListener({_, _ -> onCheckChanged()})
        }
        // Listeners fire only on later changes, so draw the preview once for the initial switch
        // states.
        onCheckChanged()

        // Without a valid id there is nothing to configure, and the result stays cancelled.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) finish()
    }

    private fun onCheckChanged() {
        val s1 = findViewById<Switch>(R.id.settings_light_theme)
        val s2 = findViewById<Switch>(R.id.settings_messages_instead_of_chats)
        val s3 = findViewById<Switch>(R.id.settings_short_variant)
        val s4 = findViewById<Switch>(R.id.settings_force_small)
        val s5 = findViewById<Switch>(R.id.settings_force_large)
        val v1 = s1.isChecked
        val v2 = s2.isChecked
        val v3 = s3.isChecked
        val v4 = s4.isChecked
        val v5 = s5.isChecked

        val im = findViewById<ImageView>(R.id.settingsPreviewImage)
        // Force-small wins over force-large, and small previews ignore the light theme switch. The
        // avatar switch never changes the preview.
        if (!v4) {
            if (v5) {
                im.setImageDrawable(drawable(if (v1) R.drawable.preview_light else R.drawable.preview_dark))
            } else {
                if (v3) {
                    if (v2) {
                        // short, messages
                        im.setImageDrawable(drawable(if (v1) R.drawable.preview_light_messages else R.drawable.preview_dark_messages))
                    } else {
                        // short, chats only
                        im.setImageDrawable(drawable(if (v1) R.drawable.preview_light_conversations else R.drawable.preview_dark_conversations))
                    }
                } else {
                    if (v2) {
                        // full variant, messages
                        im.setImageDrawable(drawable(if (v1) R.drawable.preview_light_full_messages else R.drawable.preview_dark_full_messages));
                    } else {
                        // full variant, chats only
                        im.setImageDrawable(drawable(if (v1) R.drawable.preview_light_full_conversations else R.drawable.preview_dark_full_conversations));
                    }
                }

            }
        } else {
            if (v3) {
                // short, small
                if (v2) {
                    im.setImageDrawable(drawable(R.drawable.preview_small_messages));
                } else {
                    im.setImageDrawable(drawable(R.drawable.preview_small_conversations));
                }
            } else {
                if (v2) {
                    im.setImageDrawable(drawable(R.drawable.preview_small_full_messages));
                } else {
                    im.setImageDrawable(drawable(R.drawable.preview_small_full_conversations));
                }
            }
        }
    }

    private fun drawable(id: Int): Drawable? {
        // Context.getDrawable(int) exists only from API 21, so older versions use the Resources
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(id)
        } else {
            return resources.getDrawable(id)
        }
    }

    fun onClick(v: View) {
        if (v.id == R.id.savebutton) {
            val s1 = findViewById<Switch>(R.id.settings_light_theme)
            val s2 = findViewById<Switch>(R.id.settings_messages_instead_of_chats)
            val s3 = findViewById<Switch>(R.id.settings_short_variant)
            val s4 = findViewById<Switch>(R.id.settings_force_small)
            val s5 = findViewById<Switch>(R.id.settings_force_large)
            val s6 = findViewById<Switch>(R.id.settings_display_avatar)
            val v1 = s1.isChecked
            val v2 = s2.isChecked
            val v3 = s3.isChecked
            val v4 = s4.isChecked
            val v5 = s5.isChecked
            val v6 = s6.isChecked

            println("User applied settings: messagesInsteadOfChats = ${v2}, " +
                    "shortVariant = ${v3}, lightTheme = ${v1}, forceSmall = ${v4}.")

            // Clear first so the new settings fully replace any earlier values for this id.
            TelegramWidgetConfig.clear(this, id)
            val s = TelegramWidgetConfig()
            s.lightTheme = v1
            s.messagesInsteadOfChats = v2
            s.shortVariant = v3
            s.forceSmall = v4
            s.forceLarge = v5
            s.displayAvatar = v6
            println(s.toString())
            s.save(this, id)

            val result = Intent()
            // The host needs the widget id in the result to accept the configuration.
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            setResult(Activity.RESULT_OK, result)

            // When a configure activity is used, the host does not send the first update, so it is
            // requested here.
            TelegramWidget.requestUpdate(this)
            finish()
        }
    }
}
