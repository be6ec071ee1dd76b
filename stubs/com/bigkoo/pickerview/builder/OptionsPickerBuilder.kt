// Stands for Android-PickerView's OptionsPickerBuilder: collects the dialog's colours, sizes and title.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.graphics.Color
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

/**
 * Keeps only five settings; Android-PickerView's builder also has others, such as
 * setContentTextSize and setSelectOptions.
 */
class OptionsPickerBuilder(val context: Context, val listener: OnOptionsSelectListener) {
    var cancelColor = Color.GRAY
    var submitColor = Color.BLUE
    var titleSize = 18
    var subCalSize = 17
    var titleText = ""

    fun setCancelColor(color: Int) = apply { cancelColor = color }
    fun setSubmitColor(color: Int) = apply { submitColor = color }
    fun setTitleSize(sp: Int) = apply { titleSize = sp }
    fun setSubCalSize(sp: Int) = apply { subCalSize = sp }
    fun setTitleText(text: String) = apply { titleText = text }

    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(this)
}
