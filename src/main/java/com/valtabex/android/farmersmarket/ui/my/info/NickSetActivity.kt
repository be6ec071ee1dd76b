/*
 * Lets the user edit the nickname passed in through the "nickName" extra and save it to the
 * server. onCreate fills the text field, keeps the clear button visible only while the text is
 * non-blank, and wires the confirm button to setNickName. setNickName sends the text through
 * updateUserInfo off the main thread; on a 200 response it posts PERSONAL_INFO_REFRESH and closes
 * the screen.
 */
package com.valtabex.android.farmersmarket.ui.my.info

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loading
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_nick_set.*
import org.jetbrains.anko.toast

class NickSetActivity : GreenActionBarActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          setContentView(R.layout.activity_nick_set)
          setActionBarTitle("设置昵称")
          setConfirmButtonOnClickListener("保存"){
               // Blank or whitespace-only input is ignored: no request is sent and no message is
               // shown.
               if(!edit.text.toString().isNullOrBlank()){
                    setNickName()
               }
          }
          edit.setText(intent.getStringExtra("nickName"))
          // The TextWatcher is only attached further down, after setText, so it never sees the
          // prefilled value; the clear button's first state has to be set here by hand.
          if(!edit.text.toString().isNullOrBlank()){
               close.visibility= View.VISIBLE
          }else{
               close.visibility= View.GONE
          }
          edit.addTextChangedListener(object : TextWatcher {
               override fun afterTextChanged(s: Editable) {
               }

               override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
               }

               override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if(s.isNullOrBlank()){
                         close.visibility= View.GONE
                    }else{
                         close.visibility= View.VISIBLE
                    }
               }
          })
          // Clearing the text triggers onTextChanged with blank input, which hides the button
          // again.
          close.setOnClickListener { edit.setText("") }
     }

     /*
   设置昵称
    */
     private fun setNickName(){
          loading(true,"正在设置...")
          // The nickname goes in the second argument with null in the first; PersonalInfoActivity
          // calls the same method with the uploaded icon URL first and null second.
          addDisposable(ApiServiceClient.apiService.updateUserInfo(null,edit.text.toString()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                  .subscribe({
                       loading( false)
                       // A response other than 200 only closes the loading dialog, with no
                       // message, and the screen stays open.
                       if(it.code==200){
                            toast("设置成功")
                            postEvent(EventMessage.EventState.PERSONAL_INFO_REFRESH,"")
                            finish()
                       }
                  }, {
                       loading( false)
                       toast("设置失败")
                  }))
     }
}
