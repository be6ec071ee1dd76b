/*
 * Shows the user's nickname, avatar and phone, and lets the user change the avatar here or open
 * NickSetActivity or PhoneVerificationActivity for the other two fields. The profile is fetched
 * again in every onResume, so changes made in those screens show up on return. Tapping the avatar
 * image or its label asks for storage and camera permissions, then opens the Matisse picker with
 * camera capture. The picked file comes back in onActivityResult. There it is uploaded and shown,
 * and its returned URL is saved with updateUserInfo, with PERSONAL_INFO_REFRESH posted on success.
 */
package com.valtabex.android.farmersmarket.ui.my.info

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.fileToMultipartBodyPart
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.loading
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.PicassoEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_personal_info.*
import org.jetbrains.anko.startActivity

class PersonalInfoActivity : GreenActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        setActionBarTitle("个人信息")
        head_img.setOnClickListener {
            // The subscriber gets a Boolean; when it is false the picker does not open and no
            // message is shown.
            addDisposable(mRxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            // The request code given to forResult is the one onActivityResult
                            // checks before handling the picked image.
                            Matisse.from(this@PersonalInfoActivity)
                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                    .capture(true)
                                    .captureStrategy(CaptureStrategy(true, "com.valtabex.android.farmersmarket.fileprovider"))
                                    .imageEngine(PicassoEngine())
                                    .theme(R.style.Matisse_Dracula)
                                    .forResult(Constant.IMAGE_REQUEST_CODE)

                        }
                    })
        }
        // Same flow as the avatar image click above; a change to one handler has to be repeated in
        // the other.
        head_text.setOnClickListener {
            addDisposable(mRxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            Matisse.from(this@PersonalInfoActivity)
                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                    .capture(true)
                                    .captureStrategy(CaptureStrategy(true, "com.valtabex.android.farmersmarket.fileprovider"))
                                    .imageEngine(PicassoEngine())
                                    .theme(R.style.Matisse_Dracula)
                                    .forResult(Constant.IMAGE_REQUEST_CODE)

                        }
                    })
        }
        nick_name.setOnClickListener {
            // This passes the text on screen, so when no nickname is set the editor is prefilled
            // with the username, possibly the masked phone form built in getData.
            startActivity<NickSetActivity>("nickName" to nick_name.text.toString())
        }
        mobile.setOnClickListener {
            startActivity<PhoneVerificationActivity>("phone" to mobile.text.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs when returning from the picker and from the nickname or phone screens, so
        // the displayed profile is refreshed each time.
        getData()
    }

    private fun getData() {
        // The error handler is empty, so on failure the views keep whatever they showed before.
        addDisposable(ApiServiceClient.apiService.getUserInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { user ->
                    val umsMember=user.data
                    if(umsMember.nickname.isNullOrBlank()){
                        // A mobile-number username is masked: for "13812345678", substring(0, 3)
                        // gives "138" and substring(7, 11) gives "5678", which shows
                        // "138****5678".
                        if (isMobileNO(umsMember.username)) {
                            nick_name.text = umsMember.username.substring(0, 3) + "****" + umsMember.username.substring(7, 11)
                        }else{
                            nick_name.text = umsMember.username
                        }
                    }else{
                        nick_name.text = umsMember.nickname
                    }
                    // With a blank icon, head_img keeps its current image.
                    if(!umsMember.icon.isNullOrBlank()){
                        umsMember.icon.loadImage( head_img)
                    }
                    mobile.text = umsMember.phone
                },
                {
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick, or a result with no data, does nothing.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.IMAGE_REQUEST_CODE) {
                val path = Matisse.obtainPathResult(data)

                // Only the first selected path is logged and uploaded.
                loge(path[0])
                loading(true, "正在更新头像...")
                // The upload runs on IO. The returned URL is shown in head_img on the main thread
                // before the profile update, and the chain then goes back to IO to save the URL as
                // the icon, with null for the nickname. If the update fails, the new image is
                // still shown.
                addDisposable(ApiServiceClient.apiService.uploadImage(fileToMultipartBodyPart(File(path[0])))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { file ->
                            file.data.loadImage( head_img)

                        }
                        .observeOn(Schedulers.io())
                        .flatMap { file -> ApiServiceClient.apiService.updateUserInfo(file.data,null) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            loading( false)
                            // On success only the refresh event is posted; no message is shown for
                            // either result.
                            if(it.code==200){
                                postEvent(EventMessage.EventState.PERSONAL_INFO_REFRESH,"")
                            }
                        },{
                            // A failure in either the upload or the profile update lands here and
                            // only closes the loading dialog.
                            loading( false)
                        }))
            }

        }
    }
}
