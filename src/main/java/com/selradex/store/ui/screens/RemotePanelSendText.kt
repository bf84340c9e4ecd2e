/*
 * Holds a fixed string from construction and passes it to the view model on each call.
 */
package com.selradex.store.ui.screens

import com.selradex.store.bluetooth.HidViewModel

/** 遥控面板动作：发送文本。 */
class RemotePanelSendText(
    private val vm: HidViewModel,
    private val text: String,
) {
    suspend operator fun invoke() {
        vm.sendText(text)
    }
}
