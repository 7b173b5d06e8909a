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
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.PopupWindow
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import server.ConfigRoutes
import server.FontRoutes
import server.GameServer
import vendor.cloudgame.CloudGameSdk
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineConsole.PageLoads::class])
class EngineConsole {
    private val app get() = RuntimeEnvironment.getApplication()
    /** The app's activities, the front one last: it is resumed, the others stopped (all of them while the user is away). */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private var away = false
    private var toasts = 0

    @Test
    fun run() {
        open(Robolectric.buildActivity(UnityPlayerActivity::class.java))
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
                    "install" -> install(rest)
                    "call" -> call(rest)
                    "page" -> webView()?.let { page(it, rest) } ?: println("no web view")
                    "screen" -> screen()
                    "broadcast" -> broadcast(rest)
                    "permission" -> permission(rest == "grant", rest == "never")
                    "clip" -> (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("console", rest))
                    "background" -> screens.last().pause().stop().also { away = true }
                    "foreground" -> screens.last().restart().resume().also { away = false }
                    "back" -> root()?.let { view ->
                        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { view.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                    }
                    "notifications" -> notifications()
                    "start" -> rest.split(" ", limit = 2).let { parts ->
                        app.startActivity(Intent().setClassName(app, parts[0]).setData(parts.getOrNull(1)?.let { Uri.parse(it) })
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    "click" -> find(rest)?.performClick() ?: println("no view $rest")
                    "type" -> {
                        // the field is named by the longest leading words that name one (a hint may have spaces)
                        val words = rest.split(" ")
                        val n = (words.size - 1 downTo 1).firstOrNull { find(words.take(it).joinToString(" ")) is EditText } ?: 1
                        (find(words.take(n).joinToString(" ")) as? EditText)?.setText(words.drop(n).joinToString(" ")) ?: println("no field ${words[0]}")
                    }
                    "wait" -> {
                        val end = System.currentTimeMillis() + rest.toLong()
                        while (System.currentTimeMillis() < end) {
                            Thread.sleep(20)
                            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
                            report()
                        }
                    }
                    else -> println("commands: invoke <name> <index> <params> | return <name> <params> | install <package> | screen | click <text-or-id> | type <text-or-id> <text> | wait <ms> | call <class> <method|new> <args> | page <message> | back | broadcast <action> <extras> | permission grant|deny|never | clip <text> | background | foreground | notifications | start <activity> <data>")
                }
            } catch (thrown: Throwable) {
                val e = (thrown as? InvocationTargetException)?.targetException ?: thrown
                println("error ${e.javaClass.simpleName}: ${e.message}")
            }
            settle()
        }
    }

    private val instances = HashMap<Class<*>, Any>()
    private val events = ConcurrentLinkedQueue<String>()

    /**
     * Calls a public method (or constructor, "new") of a class by name, as the engine calls its plugins: a Context
     * argument gets the engine Activity, an interface argument a listener that prints each call, the others are
     * taken from the words given (the last takes the rest of the line); an instance method runs on the last "new".
     */
    private fun call(line: String) {
        val words = line.split(" ", limit = 3)
        val type = Class.forName(words[0])
        val given = words.getOrElse(2) { "" }.trim()
        val candidates: List<Executable> = if (words[1] == "new") type.constructors.toList() else type.methods.filter { it.name == words[1] }
        for (target in candidates) {
            val count = target.parameterTypes.count { !Context::class.java.isAssignableFrom(it) && !it.isInterface }
            val texts = if (count == 0) emptyList() else given.split(" ", limit = count)
            if (texts.size != count || (count == 0 && given.isNotEmpty())) continue
            val next = texts.iterator()
            val args = target.parameterTypes.map { argument(it, next) }.toTypedArray()
            val result = when (target) {
                is Constructor<*> -> target.newInstance(*args).also { instances[type] = it }
                is Method -> target.invoke(if (Modifier.isStatic(target.modifiers)) null else instances[type], *args)
                else -> null
            }
            result?.let { println("return ${(it as? LongArray)?.contentToString() ?: it}") }
            return
        }
        println("no ${words[1]} of ${words[0]} taking those arguments")
    }

    /** What the page's script does (Robolectric's WebView runs none): hands a message to the SDK's page interface (or the cashier's). */
    private fun page(webView: WebView, message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("ComboJSInterface")
            ?: shadowOf(webView).getJavascriptInterface("LasionCashierBridge") ?: return println("no page interface")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    private var lastScript: String? = null

    private fun webView(): WebView? {
        var found: WebView? = null
        root()?.let { walk(it) { view -> if (found == null && view is WebView) found = view } }
        return found
    }

    private fun argument(type: Class<*>, text: Iterator<String>): Any? = when {
        Context::class.java.isAssignableFrom(type) -> screens.last().get()
        type.isInterface -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "listener"
                else -> null.also { events.add("listener ${method.name} ${args?.joinToString(" ") ?: ""}") }
            }
        }
        type == Int::class.javaPrimitiveType -> text.next().toInt()
        type == Long::class.javaPrimitiveType -> text.next().toLong()
        type == Float::class.javaPrimitiveType -> text.next().toFloat()
        type == Boolean::class.javaPrimitiveType -> text.next().toBoolean()
        else -> text.next()
    }

    companion object {
        /** Runs before Android creates the SDK's Application, so the SDK's start already reaches the stand-in. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // the RSA transform the account SDK uses is Android's; on the JVM BouncyCastle provides it
            java.security.Security.addProvider(org.bouncycastle.jce.provider.BouncyCastleProvider())
            println("server at ${GameServer.start()}")
            // what the SDK fetches or checks once at its start, set for the run by the JVM's settings (README "Start")
            for (name in System.getProperties().stringPropertyNames()) {
                if (name.startsWith("server.config.")) ConfigRoutes.setValue(name.removePrefix("server.config."), System.getProperty(name))
                if (name.startsWith("server.font.")) FontRoutes.setFont(name.removePrefix("server.font."), System.getProperty(name))
            }
            CloudGameSdk.setRunningInCloud(System.getProperty("cloud.running").toBoolean())
        }
    }

    /** A system broadcast, e.g. a headset plugged in: `broadcast android.intent.action.HEADSET_PLUG {"state":1}`. */
    private fun broadcast(line: String) {
        val parts = line.split(" ", limit = 2)
        val intent = Intent(parts[0])
        val extras = JSONObject(parts.getOrNull(1) ?: "{}")
        for (key in extras.keys()) {
            when (val value = extras.get(key)) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // the actions Android keeps for later receivers (registerReceiver(null, ..) reads them) go out sticky
        if (parts[0] == Intent.ACTION_BATTERY_CHANGED || parts[0] == Intent.ACTION_HEADSET_PLUG) app.sendStickyBroadcast(intent)
        else app.sendBroadcast(intent)
    }

    private val answered = HashSet<Any>()

    /** The user's answer in the system permission dialog to the front activity's last request ("never": don't ask again), once. */
    private fun permission(granted: Boolean, never: Boolean) {
        val activity = front() as? Activity ?: return println("no activity")
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { answered.add(it) } ?: return println("no permission request")
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !granted && !never) }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // the dialog's answer comes back as Android (and Robolectric's ShadowActivity) delivers it: an activity result
        // for the request, which also ends the request in progress, so the next one is asked
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    private fun notifications() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in manager.activeNotifications) {
            val extras = posted.notification.extras
            val progress = if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) " progress ${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}" else ""
            println("notification ${posted.id} ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}$progress")
        }
    }

    private val services = HashMap<String, Service>()

    /** Android runs the app's own services the SDK starts, one instance each until it stops itself. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get()
            }
            service.onStartCommand(intent, 0, 1)
            if (shadowOf(service).isStoppedBySelf) services.remove(name)?.onDestroy()
        }
    }

    private fun settle() {
        ShadowLooper.idleMainLooper()
        report()
    }

    /** Prints what the SDK sent to the engine, the activities it started for other apps its toasts and the requests the stand-in server got. */
    private fun report() {
        runServices()
        while (true) println(GameServer.requests.poll() ?: break)
        while (true) println(events.poll() ?: break)
        webView()?.let { shadowOf(it).lastEvaluatedJavascript }?.takeIf { it !== lastScript }?.let {
            lastScript = it
            println("page $it")
        }
        while (true) {
            val message = UnityPlayer.messages.poll() ?: break
            println("send ${message[0]} ${message[1]} ${message[2]}")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component
            if (component != null && component.packageName == app.packageName) {
                open(Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent))
            } else {
                println("intent ${intent.action} ${intent.data} ${intent.`package` ?: component?.packageName}")
            }
        }
        val shown = shadowOf(app).shownToasts
        while (toasts < shown.size) {
            toasts++
            println("toast ${ShadowToast.getTextOfLatestToast()}")
        }
        // a finished activity is paused, the one under it comes back, then it is stopped and destroyed, as Android does
        for (done in screens.filter { it.get().isFinishing }) {
            if (done === screens.last() && !away) {
                done.pause()
                screens.getOrNull(screens.size - 2)?.restart()?.resume()
            }
            screens.remove(done)
            done.close()
        }
    }

    /** A new activity: the front one pauses, the new one starts and resumes, then the one it covers stops. */
    private fun open(next: ActivityController<out Activity>) {
        val under = screens.lastOrNull()?.takeIf { !away }
        under?.pause()
        screens.add(next.setup())
        under?.stop()
        away = false
    }

    /** Installs another app on the device: its package, with one activity that takes shared text and images and its share action. */
    private fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val component = ComponentName(pkg, "$pkg.ShareActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply {
            addAction(Intent.ACTION_SEND_MULTIPLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
        // and its own share action, as the community app takes com.landaren.myssdk.share.action.SHARE
        pm.addIntentFilterForActivity(component, IntentFilter("$pkg.share.action.SHARE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        println("installed $pkg")
    }

    /** The owner of the topmost window: a showing dialog, the latest popup window or the front activity. */
    private fun front(): Any? {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val popup: PopupWindow? = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }
        // Android removes a destroyed activity's windows, so its dialogs don't count
        fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()
        return (ShadowDialog.getShownDialogs().filter { it.isShowing && it.context.activity()?.isDestroyed != true } + listOfNotNull(popup, screens.lastOrNull()?.get()))
            .maxByOrNull { windows.indexOf(root(it)) }
    }

    private fun root(front: Any? = front()): View? = when (front) {
        is Dialog -> front.window?.decorView
        is PopupWindow -> front.contentView?.rootView
        is Activity -> front.window.decorView
        else -> null
    }

    private fun screen() {
        val front = front()
        println("front ${front?.javaClass?.name}")
        root()?.let { walk(it) { view -> println("  ${describe(view)}") } }
    }

    /** The clickable views with neither id nor text, which screen names #1, #2, ... */
    private fun unnamed(): List<View> {
        val found = mutableListOf<View>()
        root()?.let { walk(it) { view -> if (view.id == View.NO_ID && view !is TextView && view !is WebView) found.add(view) } }
        return found
    }

    private fun describe(view: View): String {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("${view.id}")
            else if (view !is TextView && view !is WebView) "#${unnamed().indexOf(view) + 1}" else ""
        val text = (view as? TextView)?.text ?: (view as? WebView)?.url ?: ""
        return "${view.javaClass.simpleName} id=$id text=$text"
    }

    private fun walk(view: View, visit: (View) -> Unit) {
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID || view is TextView || view is WebView || view.hasOnClickListeners()) visit(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), visit)
    }

    private fun find(key: String): View? {
        var found: View? = null
        root()?.let {
            walk(it) { view ->
                if (found == null && (describe(view).contains("id=$key ") || (view as? TextView)?.text?.toString() == key ||
                        (view as? TextView)?.hint?.toString() == key)) found = view
            }
        }
        return found
    }

    /**
     * The web engine's part Robolectric lacks, as far as the stand-ins need it: a page load over http whose answer is a
     * redirect goes to the view's client as the next url (e.g. WeChat's H5 pay page sending the user to weixin://).
     */
    @Implements(WebView::class)
    class PageLoads : ShadowWebView() {
        @RealObject
        private lateinit var view: WebView

        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            follow(url, emptyMap())
        }

        @Implementation
        override fun loadUrl(url: String, headers: Map<String, String>?) {
            super.loadUrl(url, headers)
            follow(url, headers ?: emptyMap())
        }

        private fun follow(url: String, headers: Map<String, String>) {
            if (!url.startsWith("http")) return
            Thread {
                val location = runCatching {
                    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                    connection.instanceFollowRedirects = false
                    headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                    connection.getHeaderField("Location")?.takeIf { connection.responseCode in 300..399 }
                }.getOrNull() ?: return@Thread
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    if (webViewClient?.shouldOverrideUrlLoading(view, location) != true) view.loadUrl(location)
                }
            }.start()
        }
    }
}
