/*
 * The engine console: it does the game engine's part under Robolectric (Android is the host).
 * Android starts the SDK's Application from the manifest and the console opens the engine
 * Activity, then reads one command a line from stdin (see README.md).
 */
package console

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.landaren.combo.MHYCombo
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.GameServer

@RunWith(RobolectricTestRunner::class)
class EngineConsole {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<Activity>()
    private var toasts = 0
    private var notifications = mapOf<Int, String>()
    private val answered = mutableSetOf<Any>()

    @Test
    fun run() {
        activities.add(Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get())
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) break
            val (command, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "invoke" -> {
                        val parts = rest.split(" ", limit = 3)
                        MHYCombo.invoke(parts[0], parts.getOrElse(2) { "" }, parts.getOrElse(1) { "0" }.toInt())
                    }
                    "return" -> {
                        val parts = rest.split(" ", limit = 2)
                        println(MHYCombo.invokeReturn(parts[0], parts.getOrElse(1) { "" }))
                    }
                    "allow", "deny" -> answerPermission(command == "allow", rest == "never")
                    "screen" -> screen()
                    "click" -> find(rest)?.performClick() ?: println("no view $rest")
                    "type" -> {
                        val parts = rest.split(" ", limit = 2)
                        (find(parts[0]) as? EditText)?.setText(parts.getOrElse(1) { "" }) ?: println("no field ${parts[0]}")
                    }
                    "wait" -> {
                        val end = System.currentTimeMillis() + rest.toLong()
                        while (System.currentTimeMillis() < end) {
                            Thread.sleep(20)
                            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
                            report()
                        }
                    }
                    else -> println("commands: invoke <name> <index> <params> | return <name> <params> | allow | deny [never] | screen | click <text-or-id> | type <text-or-id> <text> | wait <ms>")
                }
            } catch (e: Throwable) {
                println("error ${e.javaClass.simpleName}: ${e.message}")
            }
            settle()
        }
    }

    companion object {
        /** Runs before Android creates the SDK's Application, so the SDK's start already reaches the stand-in. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            println("server at ${GameServer.start()}")
        }
    }

    private fun settle() {
        ShadowLooper.idleMainLooper()
        report()
    }

    /** Prints what the SDK sent to the engine, the activities it started for other apps its toasts and the requests the stand-in server got. */
    private fun report() {
        while (true) println(GameServer.requests.poll() ?: break)
        while (true) {
            val message = UnityPlayer.messages.poll() ?: break
            println("send ${message[0]} ${message[1]} ${message[2]}")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component
            if (component != null && component.packageName == app.packageName) {
                val activity = Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent)
                    .setup().get()
                activities.add(activity)
            } else if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("permission ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString(",")}")
            } else {
                println("intent ${intent.action} ${intent.data} ${intent.`package` ?: component?.packageName}")
            }
        }
        val shownNow = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .associate { it.id to "${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        shownNow.forEach { (id, text) -> if (notifications[id] != text) println("notification $id $text") }
        notifications.keys.filter { it !in shownNow }.forEach { println("notification $it removed") }
        notifications = shownNow
        val shown = shadowOf(app).shownToasts
        while (toasts < shown.size) {
            toasts++
            println("toast ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** Plays the system permission dialog: answers the latest request not yet answered. */
    private fun answerPermission(allow: Boolean, never: Boolean) {
        val activity = activities.lastOrNull { a -> shadowOf(a).lastRequestedPermission?.let { it !in answered } == true }
            ?: return println("no permission request")
        val request = shadowOf(activity).lastRequestedPermission
        answered.add(request)
        val permissions = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*permissions)
        else permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !never) }
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) {
            if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        })
    }

    private fun front(): Any? {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) return dialog
        activities.removeAll { it.isFinishing || it.isDestroyed }
        return activities.lastOrNull()
    }

    private fun root(): View? = when (val front = front()) {
        is Dialog -> front.window?.decorView
        is Activity -> front.window.decorView
        else -> null
    }

    private fun screen() {
        val front = front()
        println("front ${front?.javaClass?.name}")
        root()?.let { walk(it) { view -> println("  ${describe(view)}") } }
    }

    private fun describe(view: View): String {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("${view.id}") else ""
        val text = (view as? TextView)?.text ?: ""
        return "${view.javaClass.simpleName} id=$id text=$text"
    }

    private fun walk(view: View, visit: (View) -> Unit) {
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID || view is TextView) visit(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), visit)
    }

    private fun find(key: String): View? {
        var found: View? = null
        root()?.let {
            walk(it) { view ->
                if (found == null && (describe(view).contains("id=$key ") || (view as? TextView)?.text?.toString() == key)) found = view
            }
        }
        return found
    }
}
