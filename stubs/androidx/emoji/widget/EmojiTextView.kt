// Stands in for androidx.emoji:emoji's EmojiTextView (androidx.emoji is not served here): a text view whose text
// goes through the served androidx.emoji2 EmojiCompat once its emoji font has loaded, and again when it loads.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji2.text.EmojiCompat

open class EmojiTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (EmojiCompat.isConfigured() && EmojiCompat.get().loadState == EmojiCompat.LOAD_STATE_LOADING) {
            EmojiCompat.get().registerInitCallback(object : EmojiCompat.InitCallback() {
                override fun onInitialized() {
                    text = text
                }
            })
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        val loaded = EmojiCompat.isConfigured() && EmojiCompat.get().loadState == EmojiCompat.LOAD_STATE_SUCCEEDED
        super.setText(if (loaded && text != null) EmojiCompat.get().process(text) else text, type)
    }
}
