package com.lantenex.jxyc.ui.user

import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.models.PayInfo

/**
 * Gson type token used to parse the WeChat pay info response.
 */
class PayInfoType : TypeToken<PayInfo>()
