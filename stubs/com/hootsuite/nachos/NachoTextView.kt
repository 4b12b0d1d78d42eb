// Stand-in for the Nachos chip text field (com.hootsuite.nachos), which no registry serves: an
// auto-complete text field whose text is split into chip values at the chip terminator characters.
// Only the members the app calls.
package com.hootsuite.nachos

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView

class NachoTextView(context: Context, attrs: AttributeSet? = null) :
    AppCompatMultiAutoCompleteTextView(context, attrs) {

    private val terminators = mutableSetOf<Char>()

    /** The text's chips: the pieces between terminator characters, trimmed, without empty ones. */
    val chipValues: List<String>
        get() = text.toString().split(*terminators.toCharArray()).map { it.trim() }
            .filter { it.isNotEmpty() }

    /**
     * behavior is ignored; in Nachos it chooses which text a typed terminator turns into chips.
     */
    fun addChipTerminator(character: Char, behavior: Int) {
        terminators.add(character)
        setTokenizer(object : Tokenizer {
            override fun findTokenStart(text: CharSequence, cursor: Int): Int {
                var i = cursor
                while (i > 0 && text[i - 1] !in terminators) i--
                return i
            }

            override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
                var i = cursor
                while (i < text.length && text[i] !in terminators) i++
                return i
            }

            override fun terminateToken(text: CharSequence): CharSequence = "$text$character"
        })
    }

    /** Chips are kept as plain text here, so they can always be edited in place. */
    fun enableEditChipOnTouch(moveChipToEnd: Boolean, chipifyUnterminatedTokens: Boolean) {}
}
