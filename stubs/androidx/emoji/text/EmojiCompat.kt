// Stands in for androidx.emoji:emoji's EmojiCompat and FontRequestEmojiCompatConfig (androidx.emoji is not served
// here): both hand on to their successors in the served androidx.emoji2, which take the same calls.
package androidx.emoji.text

typealias EmojiCompat = androidx.emoji2.text.EmojiCompat

typealias FontRequestEmojiCompatConfig = androidx.emoji2.text.FontRequestEmojiCompatConfig
