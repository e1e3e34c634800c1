package com.lantenex.jxyc.ui.user

import com.lantenex.jxyc.models.Contact

/**
 * 紧急联系人，与联系人列表同一接口 userEmergencyContact/list
 */
typealias EmergencyContact = Contact
