/*
 * Turns a single key send into a suspend callable for the remote panel.
 */
package com.selradex.store.ui.screens

import com.selradex.store.bluetooth.HidViewModel

/** 遥控面板动作：发送 HID 键码 0x2A（Backspace）。 */
class RemotePanelBackspaceAction(
    private val vm: HidViewModel,
) {
    suspend operator fun invoke() {
        // 42 equals 0x2A.
        vm.sendKey(42)
    }
}
