/*
 * Configures one home-screen widget: it reads the widget id from the launching intent, clears that
 * id's stored config, and redraws a preview image from the switch states whenever a switch
 * changes. The result stays cancelled until the save button is pressed. Then onClick copies the
 * switches into a new TelegramWidgetConfig, saves it under the same id, returns RESULT_OK with
 * that id and calls TelegramWidget.requestUpdate. The id field carries the widget id from onCreate
 * to onClick.
 */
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

        // Set before anything else, so leaving the screen without saving returns RESULT_CANCELED
        // to the caller.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_customization)

        val extras = intent.extras
        // No extras at all gives 0, and a missing key gives INVALID_APPWIDGET_ID.
        id = extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: 0

        TelegramWidgetConfig.clear(this, id);

        // The avatar switch is left out because it has no effect on the preview.
        listOf<Switch>(
            findViewById(R.id.settings_light_theme),
            findViewById(R.id.settings_messages_instead_of_chats),
            findViewById(R.id.settings_short_variant),
            findViewById(R.id.settings_force_small),
            findViewById(R.id.settings_force_large)
        ).forEach { s ->
            s.setOnCheckedChangeListener({_, _ -> onCheckChanged()})
        }
        // Runs once so the preview matches the switches' initial states before any toggle.
        onCheckChanged()

        // Runs after setup, so the activity closes with the cancelled result set above.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) finish()
    }

    /**
     * Picks a preview from a decision tree over the switches. For example, with force small and
     * force large off, short variant on, messages on and light theme on, it shows
     * preview_light_messages.
     */
    private fun onCheckChanged() {
        val lightTheme = findViewById<Switch>(R.id.settings_light_theme).isChecked
        val messagesInsteadOfChats = findViewById<Switch>(R.id.settings_messages_instead_of_chats).isChecked
        val shortVariant = findViewById<Switch>(R.id.settings_short_variant).isChecked
        val forceSmall = findViewById<Switch>(R.id.settings_force_small).isChecked
        val forceLarge = findViewById<Switch>(R.id.settings_force_large).isChecked

        val previewImage = findViewById<ImageView>(R.id.settingsPreviewImage)
        // Force small is tested first, so if both force switches are on, the small preview wins.
        if (!forceSmall) {
            if (forceLarge) {
                // The large preview ignores the short-variant and messages switches and follows
                // only the theme.
                previewImage.setImageDrawable(drawable(if (lightTheme) R.drawable.preview_light else R.drawable.preview_dark))
            } else {
                if (shortVariant) {
                    if (messagesInsteadOfChats) {
                        // short, messages
                        previewImage.setImageDrawable(drawable(if (lightTheme) R.drawable.preview_light_messages else R.drawable.preview_dark_messages))
                    } else {
                        // short, chats only
                        previewImage.setImageDrawable(drawable(if (lightTheme) R.drawable.preview_light_conversations else R.drawable.preview_dark_conversations))
                    }
                } else {
                    if (messagesInsteadOfChats) {
                        // full variant, messages
                        previewImage.setImageDrawable(drawable(if (lightTheme) R.drawable.preview_light_full_messages else R.drawable.preview_dark_full_messages));
                    } else {
                        // full variant, chats only
                        previewImage.setImageDrawable(drawable(if (lightTheme) R.drawable.preview_light_full_conversations else R.drawable.preview_dark_full_conversations));
                    }
                }

            }
        } else {
            // Small previews have no light or dark variant, so the theme switch is ignored here.
            if (shortVariant) {
                // short, small
                if (messagesInsteadOfChats) {
                    previewImage.setImageDrawable(drawable(R.drawable.preview_small_messages));
                } else {
                    previewImage.setImageDrawable(drawable(R.drawable.preview_small_conversations));
                }
            } else {
                if (messagesInsteadOfChats) {
                    previewImage.setImageDrawable(drawable(R.drawable.preview_small_full_messages));
                } else {
                    previewImage.setImageDrawable(drawable(R.drawable.preview_small_full_conversations));
                }
            }
        }
    }

    /**
     * Context.getDrawable(Int) exists only from API 21, so older devices use the Resources
     * overload.
     */
    private fun drawable(id: Int): Drawable? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(id)
        } else {
            return resources.getDrawable(id)
        }
    }

    fun onClick(v: View) {
        // Only the save button is handled, and clicks from any other view do nothing.
        if (v.id == R.id.savebutton) {
            val lightTheme = findViewById<Switch>(R.id.settings_light_theme).isChecked
            val messagesInsteadOfChats = findViewById<Switch>(R.id.settings_messages_instead_of_chats).isChecked
            val shortVariant = findViewById<Switch>(R.id.settings_short_variant).isChecked
            val forceSmall = findViewById<Switch>(R.id.settings_force_small).isChecked
            val forceLarge = findViewById<Switch>(R.id.settings_force_large).isChecked
            val displayAvatar = findViewById<Switch>(R.id.settings_display_avatar).isChecked

            println("User applied settings: messagesInsteadOfChats = ${messagesInsteadOfChats}, " +
                    "shortVariant = ${shortVariant}, lightTheme = ${lightTheme}, forceSmall = ${forceSmall}.")

            // Clearing and then filling a fresh config keeps values from an earlier save from
            // carrying over.
            TelegramWidgetConfig.clear(this, id)
            val config = TelegramWidgetConfig()
            config.lightTheme = lightTheme
            config.messagesInsteadOfChats = messagesInsteadOfChats
            config.shortVariant = shortVariant
            config.forceSmall = forceSmall
            config.forceLarge = forceLarge
            config.displayAvatar = displayAvatar
            println(config.toString())
            config.save(this, id)

            val result = Intent()
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // The id in the result tells the host which widget finished configuring.
            setResult(Activity.RESULT_OK, result)

            TelegramWidget.requestUpdate(this)
            finish()
        }
    }
}
