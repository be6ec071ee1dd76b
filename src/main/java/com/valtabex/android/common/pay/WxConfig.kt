package com.valtabex.android.common.pay

import com.bramevan.mall.portal.domain.WXConfigVo

/** 微信支付参数, 即后台的 WXConfigVo */
typealias WxConfig = WXConfigVo
