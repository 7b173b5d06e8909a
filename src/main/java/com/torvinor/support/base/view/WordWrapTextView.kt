/*
 * A text view that rewrites its own text during measurement, putting line breaks between
 * whitespace-separated words so each line fits the measured width. onMeasure measures first, then
 * passes the text to getWidthFitString and remembers the result, which lets later passes skip
 * unchanged text.
 */
package com.torvinor.support.base.view

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

class WordWrapTextView : TextView {
    private var lastWrapText = ""

    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Text equal to what this view produced last time is already wrapped, so wrapping is not
        // repeated.
        if (!TextUtils.isEmpty(lastWrapText) && TextUtils.equals(lastWrapText, text)) {
            return
        }
        text = getWidthFitString(text.toString())
        lastWrapText = text.toString()
    }

    private fun getWidthFitString(text: String): String {
        var text = text
        val viewWidth = measuredWidth
        val textWidth = paint.measureText(text)
        if (textWidth > viewWidth) {
            val parts: List<String> = text.split("\\s".toRegex())
            parts.let {
                val wordList = mutableListOf<String>()
                var i = 0
                while (i < it.size) {
                    wordList.add(parts[i])
                    val curLine = TextUtils.join(" ", wordList)
                    if (paint.measureText(curLine) > viewWidth) {
                        // 如果curLine的长度比textView宽,去除最后一个，即回到刚好填满一行的状态
                        break
                    }
                    i++
                }
                // i is the index of the first word that made the line overflow. Wrapping only
                // happens when at least two words fit: for words a b c d where only "a b" fits, i
                // is 2, so "a b" becomes the first line and "c d" is wrapped recursively. A first
                // word that overflows by itself leaves the text unchanged.
                if (i > 1 && i < it.size) {
                    wordList.removeAt(wordList.size - 1)
                    val firstLineText = TextUtils.join(" ", wordList)
                    val lessWords = mutableListOf<String>()
                    for (j in i until it.size) {
                        lessWords.add(it[j])
                    }
                    val essentialLessWord =
                        TextUtils.join(" ", lessWords)
                    text =
                        firstLineText + "\n" + getWidthFitString(essentialLessWord)
                }

            }
        }
        return text
    }
}
