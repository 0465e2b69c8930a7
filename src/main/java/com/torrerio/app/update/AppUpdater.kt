/*
 * Shows an in-app update dialog and drives the download-and-install flow behind it. AppUpdater
 * holds two StateFlows, the offered release and the current Phase, and UpdatePrompt collects both
 * and redraws on each change. check fills the offer; update moves the phase through
 * NeedsPermission, Downloading and Installing; the installer's broadcast, handled in onStatus,
 * ends at NotInstalled or clears the offer. The dialog's buttons call back into update and later.
 * Downloads and installer sessions run on an IO coroutine scope, and the APK is cached by version
 * code so a retry can skip the download.
 */
package com.torrerio.app.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.appVersionCode
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.network.ReleaseDto
import com.torrerio.shared.network.TorreRioApi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/** Update dialog: shows the current offer and follows [AppUpdater.phase]. */
@Composable
fun UpdatePrompt() {
    // Collected with the lifecycle, so each write to the offer or phase flows in AppUpdater
    // recomposes this dialog.
    val offer by AppUpdater.offer.collectAsStateWithLifecycle()
    val phase by AppUpdater.phase.collectAsStateWithLifecycle()
    val lang by Strings.lang.collectAsStateWithLifecycle()
    // With no offer the whole dialog leaves composition: check() setting an offer shows it, and
    // later() or a successful install clearing it hides it.
    val o = offer ?: return
    val ctx = LocalContext.current
    // Back from the "install unknown apps" settings, the download goes on by itself.
    LifecycleResumeEffect(phase) {
        AppUpdater.resumed(ctx)
        onPauseOrDispose { }
    }
    // While busy even an optional offer can't be closed, by back press, the close button or the
    // later link.
    val busy = phase is AppUpdater.Phase.Downloading || phase == AppUpdater.Phase.Installing
    // Example: optional offer in Idle gives true; a required offer gives false in every phase.
    val closable = !o.required && !busy
    // Non-Chinese UI prefers the English notes when present
    val notes = (if (lang != Lang.ZH && lang != Lang.ZH_TW && o.notesEn.isNotBlank()) o.notesEn else o.notes)
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Clicks outside never dismiss, so the back press (when closable), the close button and the
    // later link are the only ways out, and each goes through later().
    Dialog(
        onDismissRequest = { if (closable) AppUpdater.later() },
        properties = DialogProperties(
            dismissOnBackPress = closable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier
                    .width(304.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
            ) {
                // NeedsPermission, Idle and Failed all fall through to the "found" title.
                val title = when (phase) {
                    AppUpdater.Phase.NotInstalled -> tr("update_almost")
                    is AppUpdater.Phase.Downloading, AppUpdater.Phase.Installing -> tr("update_updating")
                    else -> tr("update_found")
                }
                Header(title, o.versionName)

                Column(Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 22.dp)) {
                    // Binding the phase to p lets the Downloading branch read done and total
                    // through a smart cast.
                    when (val p = phase) {
                        AppUpdater.Phase.Idle -> {
                            Notes(notes)
                            if (o.required) {
                                Small(tr("update_required"), Lite.Red, 10)
                            }
                            // The size line appears only when the server gave a positive size;
                            // 15728640 bytes shows as "15.0".
                            if (o.size > 0L) {
                                Small(tr("update_size").replace("{s}", mb(o.size)), Lite.Muted, 12)
                            }
                            Spacer(Modifier.height(16.dp))
                            // The first tap may only switch to NeedsPermission and open the system
                            // settings rather than start a download.
                            PromptButton(tr("update_now")) { AppUpdater.update(ctx) }
                        }

                        AppUpdater.Phase.NeedsPermission -> {
                            Text(
                                tr("update_allow_title"),
                                color = Lite.Ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // Small's fourth argument sets the text size to 14 sp instead of the
                            // default 13.
                            Small(tr("update_allow_text"), Lite.Label, 8, 14)
                            // Mock of the system "install unknown apps" switch, shown turned on
                            Row(
                                Modifier
                                    .padding(top = 14.dp)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Lite.GroupBg)
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        tr("update_allow_switch"),
                                        color = Lite.Ink,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text("DemoApp", color = Lite.Muted, fontSize = 13.sp)
                                }
                                // Drawn as a static box with the knob pinned to the end; it has no
                                // click handler of its own.
                                Box(
                                    Modifier
                                        .width(46.dp)
                                        .height(28.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Lite.Blue)
                                        .padding(3.dp)
                                ) {
                                    Box(
                                        Modifier
                                            .align(Alignment.CenterEnd)
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(Color.White)
                                    )
                                }
                            }
                            Small(tr("update_allow_back"), Lite.Muted, 12)
                            Spacer(Modifier.height(16.dp))
                            // Calls update again: if installs are still not allowed it reopens the
                            // settings, otherwise the download starts.
                            PromptButton(tr("update_allow_go")) { AppUpdater.update(ctx) }
                        }

                        is AppUpdater.Phase.Downloading -> {
                            Notes(notes)
                            Spacer(Modifier.height(16.dp))
                            // Example: 3 MB done of 12 MB gives 0.25 and the label "25". A total
                            // of 0 (no size from the server or the response) keeps the pill at 0
                            // while the byte count still grows; coerceIn keeps the fill inside the
                            // pill if done passes total.
                            val fraction = if (p.total > 0L) {
                                (p.done.toFloat() / p.total).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            ProgressPill(
                                tr("update_progress").replace("{p}", (100 * fraction).toInt().toString()),
                                fraction,
                            )
                            Row(
                                Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // With an unknown total the right-hand figure reads "0.0".
                                Text(
                                    tr("update_bytes")
                                        .replace("{a}", mb(p.done))
                                        .replace("{b}", mb(p.total)),
                                    color = Lite.Muted,
                                    fontSize = 13.sp,
                                )
                                Text(tr("update_auto_install"), color = Lite.Muted, fontSize = 13.sp)
                            }
                        }

                        // No button here: the phase leaves Installing only through onStatus or a
                        // failed install() call.
                        AppUpdater.Phase.Installing -> {
                            Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(44.dp),
                                    color = Lite.Blue,
                                    strokeWidth = 5.dp,
                                    trackColor = Lite.BlueSoft,
                                )
                                Text(
                                    tr("update_installing"),
                                    Modifier.padding(top = 14.dp),
                                    color = Lite.Ink,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Small(tr("update_installing_text"), Lite.Label, 8, 14, true)
                                Text(
                                    tr("update_protect_hint"),
                                    Modifier
                                        .padding(top = 14.dp)
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Lite.BlueSoft)
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    color = Color(0xFF1E3A8A),
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }

                        // Both end states share one layout; notInstalled picks the title, text and
                        // button strings.
                        AppUpdater.Phase.NotInstalled, AppUpdater.Phase.Failed -> {
                            Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                val notInstalled = phase == AppUpdater.Phase.NotInstalled
                                Box(
                                    Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFFEF3C7)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "!",
                                        color = Color(0xFFB45309),
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Text(
                                    tr(if (notInstalled) "update_not_installed" else "update_download_failed"),
                                    Modifier.padding(top = 12.dp),
                                    color = Lite.Ink,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Small(
                                    tr(if (notInstalled) "update_not_installed_text" else "update_download_failed_text"),
                                    Lite.Label,
                                    8,
                                    14,
                                    true,
                                )
                                Spacer(Modifier.height(18.dp))
                                // On NotInstalled the cached APK is reused when its length matches
                                // the offer size; after Failed the partial file was deleted, so
                                // the download starts over.
                                PromptButton(tr(if (notInstalled) "update_reinstall" else "update_redownload")) {
                                    AppUpdater.update(ctx)
                                }
                                // Hidden for required offers, which later() would refuse anyway.
                                if (!o.required) {
                                    Text(
                                        tr("update_later"),
                                        Modifier
                                            .padding(top = 4.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable(role = Role.Button) { AppUpdater.later() }
                                            .padding(horizontal = 16.dp, vertical = 10.dp),
                                        color = Lite.Muted,
                                        fontSize = 15.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The close button shows only before any work starts; in NotInstalled and Failed the
            // later link takes its place.
            if (closable && (phase == AppUpdater.Phase.Idle || phase == AppUpdater.Phase.NeedsPermission)) {
                Spacer(Modifier.height(22.dp))
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                        .clickable(role = Role.Button) { AppUpdater.later() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        tr("update_close"),
                        Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
private fun Notes(notes: List<String>) {
    // An empty list draws nothing, not even the heading.
    if (notes.isEmpty()) return
    Text(
        tr("update_whats_new"),
        color = Lite.Ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Example: ["Faster search", "2. Fix crash"] becomes "1. Faster search" and "2. Fix
        // crash". The index counts the list after blank lines were filtered out, so blank lines
        // leave no gaps in the numbering.
        notes.forEachIndexed { index, line ->
            // Lines without their own numbering get "n. " prepended
            val text = if (!Regex("^\\d+[.\u3001)]\\s*").containsMatchIn(line)) "${index + 1}. $line" else line
            Text(text, color = Lite.Label, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun ProgressPill(label: String, fraction: Float) {
    // BoxWithConstraints exposes the pill's width so both label layers can be sized from it.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(Lite.BlueSoft)
    ) {
        val full = maxWidth
        // This blue label lies under the fill and shows only on the part not yet filled.
        Text(
            label,
            Modifier.align(Alignment.Center),
            color = Lite.Blue,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // Filled part: clipped to the progress width, with a full-width white label laid over it
        Box(
            Modifier
                .fillMaxHeight()
                .width(full * fraction)
                .clipToBounds()
                .background(ButtonBrush)
        ) {
            // Unbounded wrapContentWidth lets this box take the full pill width inside the
            // narrower fill, so the white label is centred exactly over the blue one. The parent's
            // clipToBounds cuts it at the fill edge; at fraction 0.5 the left half of the text is
            // white and the right half blue.
            Box(
                Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .width(full)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Divides by 1024 × 1024 and keeps one decimal, so 1572864 gives "1.5"; String.format uses the
 * default locale, so the decimal separator can be a comma.
 */
private fun mb(bytes: Long): String = String.format("%.1f", bytes / 1048576.0)

/**
 * One gradient shared by the header, the prompt button and the progress fill.
 */
private val ButtonBrush = Brush.horizontalGradient(listOf(Color(0xFF5B8CFF), Lite.Blue))

/** Blue card top: the phase title over the offered version. */
@Composable
private fun Header(title: String, versionName: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ButtonBrush)
            .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 18.dp),
    ) {
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The version line is left out when the release carries a blank version name.
        if (versionName.isNotBlank()) {
            Text(
                tr("settings_version").replace("{v}", versionName),
                Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
            )
        }
    }
}

/** Small body text [top] dp below the previous line; [size] in sp, optionally centred. */
@Composable
private fun Small(text: String, color: Color, top: Int, size: Int = 13, center: Boolean = false) {
    // Line height is the size plus 7, so the default 13 sp text gets 20 sp lines.
    Text(
        text,
        Modifier.padding(top = top.dp).fillMaxWidth(),
        color = color,
        fontSize = size.sp,
        lineHeight = (size + 7).sp,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

/** The prompt's full-width pill button. */
@Composable
private fun PromptButton(text: String, onClick: () -> Unit) {
    // clickable comes after clip, so the press ripple follows the rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(ButtonBrush)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * In-app update: [check] asks the server for the latest Android release and offers it when it is
 * newer than this build; [update] downloads the APK and hands it to the system installer;
 * [later] puts the offer away until the next check.
 */
object AppUpdater {
    /**
     * The usual path is Idle, then NeedsPermission if installs aren't allowed, then Downloading,
     * Installing, and back to Idle on success or to NotInstalled or Failed, from which update
     * retries.
     */
    sealed interface Phase {
        data object Idle : Phase
        /** The phone must first allow this app to install apps. */
        data object NeedsPermission : Phase
        /**
         * done and total are byte counts; total is 0 when neither the offer nor the response gives
         * a size.
         */
        data class Downloading(val done: Long, val total: Long) : Phase
        data object Installing : Phase
        /** The installer was closed or refused; the download is kept for another try. */
        data object NotInstalled : Phase
        /** The download failed. */
        data object Failed : Phase
    }

    /**
     * Only AppUpdater writes this; null means nothing to offer and hides the dialog.
     */
    private val _offer = MutableStateFlow<ReleaseDto?>(null)
    val offer: StateFlow<ReleaseDto?> = _offer.asStateFlow()

    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later updates; IO
     * suits the blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ensures the status receiver is registered once per process, however many installs are tried.
     */
    private var receiverOn = false

    /** Offers the server's latest release when its version code is above this build's. */
    suspend fun check(ctx: Context) {
        // The API client is fetched from Koin on every check.
        val api = KoinJavaComponent.get<TorreRioApi>(TorreRioApi::class.java)
        // A network error or an empty answer returns silently and leaves any current offer as it
        // was.
        val release = runCatching { api.latestRelease() }.getOrNull()?.release ?: return
        // The release needs a strictly higher version code and a URL: with build 41, release 42 is
        // offered and release 41 is not.
        if (release.versionCode <= appVersionCode(ctx) || release.url.isBlank()) return
        // The phase resets only when a different version arrives, so re-checking the same release
        // mid-download keeps the shown progress.
        if (_offer.value?.versionCode != release.versionCode) _phase.value = Phase.Idle
        _offer.value = release
    }

    /** Puts the offer away; a required offer can't be put away. */
    fun later() {
        // A required offer stays; the call returns without changing anything.
        if (_offer.value?.required == true) return
        _offer.value = null
        _phase.value = Phase.Idle
    }

    /** Back from the system settings: once installs are allowed, the download starts by itself. */
    fun resumed(ctx: Context) {
        // Starts the update only when the user was sent to the settings and has now allowed
        // installs.
        if (_phase.value == Phase.NeedsPermission && ctx.packageManager.canRequestPackageInstalls()) update(ctx)
    }

    /** Downloads the offered APK (unless it is already downloaded) and installs it. */
    fun update(ctx: Context) {
        // Nothing happens without an offer.
        val o = _offer.value ?: return
        // The application context keeps the download, the receiver and the installer session
        // independent of the screen that asked.
        val app = ctx.applicationContext
        // The permission check comes before the busy check, so a revoked permission sends the user
        // back to settings first.
        if (!app.packageManager.canRequestPackageInstalls()) {
            _phase.value = Phase.NeedsPermission
            // If the settings screen can't be opened the failure is swallowed and the phase stays
            // NeedsPermission; NEW_TASK is needed when starting an activity from a non-activity
            // context.
            runCatching {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return
        }
        // Blocks a second download or install from repeated taps while one is under way.
        if (_phase.value is Phase.Downloading || _phase.value == Phase.Installing) return
        // One file per version code, e.g. update-42.apk in the cache directory, so a retry of the
        // same release finds the earlier download.
        val apk = File(app.cacheDir, "update-${o.versionCode}.apk")
        // Set before the coroutine starts, so the UI switches at once and the guard above already
        // holds for the next tap.
        _phase.value = Phase.Downloading(0, o.size)
        scope.launch {
            // The cached file is reused only when the size is known and matches exactly; with size
            // 0 it is always downloaded again.
            val have = o.size > 0 && apk.length() == o.size
            // Any download error ends in Failed without trying the install.
            if (!have && runCatching { download(o.url, apk, o.size) }.isFailure) {
                _phase.value = Phase.Failed
                return@launch
            }
            _phase.value = Phase.Installing
            // A failed session write or commit gives NotInstalled; on success the phase stays
            // Installing until the broadcast arrives.
            runCatching { install(app, apk) }.onFailure { _phase.value = Phase.NotInstalled }
        }
    }

    /**
     * Streams the URL into the file, publishing Downloading progress after every chunk read.
     */
    private fun download(url: String, to: File, size: Long) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            // Any non-2xx status throws through error(), which the catch below turns into deleting
            // the file.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            // Prefers the response's Content-Length; a missing (-1) or zero length falls back to
            // the size from the offer.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: size
            var done = 0L
            conn.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Emitted after every chunk of up to 64 KiB, so the progress text tracks
                        // bytes as they land.
                        _phase.value = Phase.Downloading(done, total)
                    }
                }
            }
        } catch (e: Throwable) {
            // The partial file is removed and the error rethrown, so update sets Failed and the
            // next try downloads from scratch.
            to.delete()
            throw e
        } finally {
            // The connection is closed on success and on error alike.
            conn.disconnect()
        }
    }

    /** Writes the APK into an installer session; the result comes back to [onStatus]. */
    private fun install(ctx: Context, apk: File) {
        // The action name is prefixed with the package name, and the receiver only accepts it not
        // exported.
        val action = ctx.packageName + ".UPDATE_STATUS"
        // The receiver stays registered for the rest of the process and serves every later
        // session.
        if (!receiverOn) {
            ContextCompat.registerReceiver(
                ctx,
                object : BroadcastReceiver() {
                    // Forwards each status broadcast to onStatus.
                    override fun onReceive(context: Context, intent: Intent) = onStatus(context, intent)
                },
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverOn = true
        }
        val installer = ctx.packageManager.packageInstaller
        // A full install replaces the whole package with the written APK.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        try {
            // The APK is copied into a single entry named "update" sized to the file, and fsync
            // flushes it before the commit.
            installer.openSession(id).use { session ->
                session.openWrite("update", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // The session id as request code gives each session its own PendingIntent, and
                // setPackage keeps the broadcast inside this app; the mutable flag lets the
                // installer add its status extras.
                val status = PendingIntent.getBroadcast(
                    ctx, id, Intent(action).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // Commit returns at once; the outcome arrives later as the broadcast handled in
                // onStatus.
                session.commit(status.intentSender)
            }
        } catch (e: Throwable) {
            // The session is abandoned so it doesn't linger, and runCatching keeps an abandon
            // error from hiding the original failure, which is rethrown.
            runCatching { installer.abandonSession(id) }
            throw e
        }
    }

    private fun onStatus(ctx: Context, intent: Intent) {
        // A missing status extra counts as a failure and ends in NotInstalled.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The system asks the user to confirm; the phase stays Installing meanwhile.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra is used; older systems use the
                // deprecated untyped form.
                val confirm = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // Without a confirm intent, or if its activity can't start, the phase becomes
                // NotInstalled and the cached APK stays for a retry.
                if (confirm == null) _phase.value = Phase.NotInstalled
                else runCatching { ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { _phase.value = Phase.NotInstalled }
            }
            // Success clears the offer, which closes the dialog, and resets the phase for the next
            // offer; every other status ends in NotInstalled.
            PackageInstaller.STATUS_SUCCESS -> { _offer.value = null; _phase.value = Phase.Idle }
            else -> _phase.value = Phase.NotInstalled
        }
    }
}
