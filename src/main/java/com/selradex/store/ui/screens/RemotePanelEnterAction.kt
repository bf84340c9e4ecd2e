/*
 * Turns a single key send into a suspend callable for the remote panel.
 */
package com.selradex.store.ui.screens

import com.selradex.store.bluetooth.HidViewModel

/** 遥控面板动作：发送 HID 键码 0x28（Enter）。 */
class RemotePanelEnterAction(
    private val vm: HidViewModel,
) {
    suspend operator fun invoke() {
        // 40 equals 0x28.
        vm.sendKey(40)
    }
}
