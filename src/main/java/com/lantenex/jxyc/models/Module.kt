/*
 * Pairs a module name with its numeric service module id.
 */
package com.lantenex.jxyc.models

data class Module(val moduleName: String, val serviceModuleId: Int)
