/*
 * Builds a simple vertical alert from the presenter of a ReplaceableUIManager event and passes
 * every user action to that presenter: check box changes, confirm, close and back. Without a
 * usable event, presenter or alert it finishes at once.
 */
package com.landaren.combo

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.module.platform.CommonPresenter

/**
 * Shows the alert UI named by the extra ALTER_CLASS (an interface id of ReplaceableUIManager whose
 * presenter is a CommonPresenter): its text, check box and buttons.
 */
class AlertActivity : Activity() {
    private var presenter: CommonPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching turns a failed lookup or a failed cast into null, which ends in finish
        // below.
        val event = runCatching {
            ReplaceableUIManager.getInterfaceEvent(intent.getStringExtra("ALTER_CLASS") ?: "") as BaseActivityComboUIEvent<*>
        }.getOrNull()
        val presenter = event?.getLifecyclePresenter() as? CommonPresenter
        val alert = presenter?.alert ?: return finish()
        this.presenter = presenter
        event?.attach(this)
        // Touching outside does not finish it; the buttons and back go through the presenter.
        setFinishOnTouchOutside(false)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(48, 48, 48, 48) }
        root.addView(TextView(this).apply { text = alert.content })
        if (alert.showCheckBox) root.addView(CheckBox(this).apply {
            text = alert.checkBox
            setOnCheckedChangeListener { _, checked -> presenter.setChecked(checked) }
        })
        root.addView(Button(this).apply { text = alert.confirm; setOnClickListener { presenter.confirm() } })
        // The close label comes from the language table, not from the alert.
        root.addView(Button(this).apply { text = MultiLangManager.getString("close"); setOnClickListener { presenter.close() } })
        setContentView(root)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a presenter the default back handling runs.
        presenter?.back() ?: super.onBackPressed()
    }
}
