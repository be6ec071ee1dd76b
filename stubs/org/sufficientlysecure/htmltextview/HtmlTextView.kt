// Stand-in for the HtmlTextView library: a TextView that shows an HTML fragment.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView

class HtmlTextView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun setHtml(html: String?) {
        text = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_COMPACT)
    }
}
