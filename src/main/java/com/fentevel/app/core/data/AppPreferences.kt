/*
 * Holds app-wide appearance, gesture, lyrics, onboarding and profile settings as Compose snapshot
 * state, so composables that read them recompose when they change. Each setting has a private
 * setter and a public function that checks or clamps the value, updates the state and writes it to
 * SharedPreferences. init must run first to bind the preferences file and load saved values;
 * before that, setters change only in-memory state, because every write goes through the null-safe
 * prefs chain. init also resolves the backend address and the mini player preset, and server()
 * later lets the user change the address under checks.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.network.FentevelApiClient
import com.fentevel.app.core.network.backendAddress
import com.fentevel.app.features.miniplayer.MiniPlayerPreset
import java.net.URI
import java.net.URISyntaxException

object AppPreferences {
    /**
     * Stays null until init runs, and also serves as the flag that makes a second init call return
     * at once.
     */
    private var prefs: 
        SharedPreferences? = null

    var fontScale by mutableFloatStateOf(1f)
        private set
    fun fontScale(value: Float) {
        // The clamped value is the one stored, e.g. 1.5 becomes 1.3 in both state and preferences.
        fontScale = value.coerceIn(0.85f, 1.3f)
        prefs?.edit()?.putFloat("fontScale", fontScale)?.apply()
    }
    var fontFamily by mutableStateOf("system")
        private set
    /**
     * require throws IllegalArgumentException before anything changes, so an unknown family leaves
     * the current value and the stored key untouched.
     */
    fun fontFamily(value: String) { require(value in listOf("system", "serif", "mono")); fontFamily = value; prefs?.edit()?.putString("fontFamily", value)?.apply() }
    var accentHex by mutableLongStateOf(0xFFC5BFFFL)
        private set
    fun accent(value: Long) {
        accentHex = value
        // Picking an accent switches off cover-derived colors, and coverColors persists that under
        // its own key.
        coverColors(false)
        prefs?.edit()?.putLong("accentHex", value)?.apply()
    }
    var themeMode by mutableStateOf("dark")
        private set

    var coverColors by mutableStateOf(true)
        private set
    fun coverColors(value: Boolean) {
        coverColors = value
        prefs?.edit()?.putBoolean("coverColors", value)?.apply()
    }
    var compactOnScroll by mutableStateOf(true)
        private set
    fun compactOnScroll(value: Boolean) {
        compactOnScroll = value
        prefs?.edit()?.putBoolean("compactOnScroll", value)?.apply()
    }
    /**
     * No check is applied here, so any string passed is kept and stored as the theme.
     */
    fun theme(value: String) { themeMode = value; prefs?.edit()?.putString("theme", value)?.apply() }
    var backgroundUri by mutableStateOf("")
        private set
    fun background(value: String) { backgroundUri = value; prefs?.edit()?.putString("backgroundUri", value)?.apply() }

    var waveStrength by mutableFloatStateOf(0.85f)
        private set
    var lyricSize by mutableFloatStateOf(28f)
        private set
    var lyricFont by mutableStateOf("system")
        private set
    var lyricAnimation by mutableStateOf("letters")
        private set
    var lyricMotionMs by mutableFloatStateOf(360f)
        private set
    var dislikedIds by mutableStateOf(setOf<String>())
        private set
    var surfaceOpacity by mutableFloatStateOf(0.94f)
        private set
    fun opacity(value: Float) { surfaceOpacity = value.coerceIn(0.65f, 1f); prefs?.edit()?.putFloat("surfaceOpacity", surfaceOpacity)?.apply() }
    var onboardingComplete by mutableStateOf(false)
        private set
    var preferredArtists by mutableStateOf(listOf<String>())
        private set
    /**
     * Clears the flag in memory only; the stored flag stays true, so init reloads it as complete
     * until finishOnboarding writes again.
     */
    fun editPreferredArtists() { onboardingComplete = false }
    /**
     * distinct keeps the first occurrence of each name and take caps the list at 30, e.g. 40 names
     * with 5 repeats keep the first 30 unique ones. The list is saved as a string set, so init may
     * read it back in another order. AccountRepository is then told that the profile changed.
     */
    fun finishOnboarding(artists: List<String>) { preferredArtists = artists.distinct().take(30); onboardingComplete = true; prefs?.edit()?.putBoolean("onboardingComplete", true)?.putStringSet("preferredArtists", preferredArtists.toSet())?.apply(); AccountRepository.profileChanged() }
    var swipeLeft by mutableStateOf("next")
        private set
    fun swipe(left: Boolean, action: String) {
        require(action in listOf("next","previous","like","none"))
        // The same action list is shared by both directions; left selects which field and which
        // key is written.
        if (left) swipeLeft = action else swipeRight = action
        prefs?.edit()?.putString(if (left) "swipeLeft" else "swipeRight", action)?.apply()
    }
    var swipeRight by mutableStateOf("previous")
        private set

    // Independent swipe actions for the library list vs the queue list.
    var librarySwipeLeft by mutableStateOf("queue")
        private set
    var librarySwipeRight by mutableStateOf("like")
        private set
    var queueSwipeLeft by mutableStateOf("remove")
        private set
    var queueSwipeRight by mutableStateOf("like")
        private set
    /**
     * Read overload: returns the current action for the chosen list and direction.
     */
    fun listSwipe(queue: Boolean, left: Boolean) =
        if (queue) { if (left) queueSwipeLeft else queueSwipeRight } else { if (left) librarySwipeLeft else librarySwipeRight }
    fun listSwipe(queue: Boolean, left: Boolean, action: String) {
        // Allowed actions differ by list: the queue accepts "remove", the library accepts "queue".
        require(action in if (queue) listOf("remove","like","none") else listOf("queue","like","none"))
        if (queue) { if (left) queueSwipeLeft = action else queueSwipeRight = action }
        else { if (left) librarySwipeLeft = action else librarySwipeRight = action }
        // Builds the key from parts, e.g. queue=true, left=false gives "queueSwipeRight", the same
        // names init reads.
        prefs?.edit()?.putString((if (queue) "queue" else "library") + "Swipe" + if (left) "Left" else "Right", action)?.apply()
    }
    var coverDoubleTap by mutableStateOf("like")
        private set
    var coverTripleTap by mutableStateOf("next")
        private set
    fun coverTap(triple: Boolean, action: String) {
        require(action in listOf("next","previous","like","none"))
        if (triple) coverTripleTap = action else coverDoubleTap = action
        prefs?.edit()?.putString(if (triple) "coverTripleTap" else "coverDoubleTap", action)?.apply()
    }
    var profileName by mutableStateOf("")
        private set
    var avatarUri by mutableStateOf("")
        private set
    fun profile(name: String, avatar: String) { profileName = name; avatarUri = avatar; prefs?.edit()?.putString("profileName", name)?.putString("avatarUri", avatar)?.apply(); AccountRepository.profileChanged() }

    var glass by mutableStateOf(false)
        private set
    /**
     * Glass counts as on only when the user toggle is set and AccountRepository.maxPlus is true;
     * the toggle itself is kept either way.
     */
    val glassOn: Boolean get() = glass && AccountRepository.maxPlus
    var glassStrength by mutableFloatStateOf(0.6f)
        private set
    fun glass(value: Boolean) { glass = value; prefs?.edit()?.putBoolean("glass", value)?.apply() }
    fun glassStrength(value: Float) { glassStrength = value.coerceIn(0.2f, 1f); prefs?.edit()?.putFloat("glassStrength", glassStrength)?.apply() }

    /** Player cover shape ("rounded", "square" or "circle") and track count (2..10). */
    var playerCover by mutableStateOf("rounded")
        private set
    var playerTrack by mutableStateOf(4)
        private set
    /**
     * Defaults are the current values, so a caller can change one field alone; an unknown shape
     * falls back to "rounded" and a track count of 12 becomes 10.
     */
    fun playerLook(cover: String = playerCover, track: Int = playerTrack) {
        playerCover = if (cover in listOf("rounded", "square", "circle")) cover else "rounded"
        playerTrack = track.coerceIn(2, 10)
        prefs?.edit()?.putString("playerCover", playerCover)?.putInt("playerTrack", playerTrack)?.apply()
    }
    fun waveStrength(value: Float) { waveStrength = value.coerceIn(0.25f, 1f); prefs?.edit()?.putFloat("waveStrength", waveStrength)?.apply() }
    fun lyrics(
        size: Float = lyricSize,
        font: String = lyricFont,
        animation: String = lyricAnimation,
        motion: Float = lyricMotionMs
    ) {
        lyricSize = size.coerceIn(20f, 40f)
        lyricFont = if (font in listOf("system", "serif", "mono")) font else "system"
        // An unknown animation falls back to "fade", although the initial and load default is
        // "letters".
        lyricAnimation = if (animation in listOf("fade", "letters", "syllables", "none")) animation else "fade"
        lyricMotionMs = motion.coerceIn(150f, 800f)
        prefs?.edit()?.putFloat("lyricSize", lyricSize)?.putString("lyricFont", lyricFont)?.putString("lyricAnimation", lyricAnimation)?.putFloat("lyricMotionMs", lyricMotionMs)?.apply()
    }
    /**
     * A new set replaces the old one, so the state change is observed; adding an id already
     * present leaves the set equal but still writes it.
     */
    fun dislike(id: String) { dislikedIds = dislikedIds + id; prefs?.edit()?.putStringSet("disliked", dislikedIds)?.apply() }
    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.getSharedPreferences("fentevel_appearance", Context.MODE_PRIVATE)
        // Every numeric setting is clamped on load to the same range its setter uses, so
        // out-of-range stored values come back in range; most string settings are taken as stored,
        // with only playerCover checked.
        prefs?.let {
            onboardingComplete = it.getBoolean("onboardingComplete", false)
            preferredArtists = (it.getStringSet("preferredArtists", emptySet()) ?: emptySet()).toList()
            swipeLeft = it.getString("swipeLeft", "next") ?: "next"; swipeRight = it.getString("swipeRight", "previous") ?: "previous"
            librarySwipeLeft = it.getString("librarySwipeLeft", "queue") ?: "queue"; librarySwipeRight = it.getString("librarySwipeRight", "like") ?: "like"
            queueSwipeLeft = it.getString("queueSwipeLeft", "remove") ?: "remove"; queueSwipeRight = it.getString("queueSwipeRight", "like") ?: "like"
            coverDoubleTap = it.getString("coverDoubleTap", "like") ?: "like"; coverTripleTap = it.getString("coverTripleTap", "next") ?: "next"
            profileName = it.getString("profileName", "") ?: ""; avatarUri = it.getString("avatarUri", "") ?: ""
            fontScale = it.getFloat("fontScale", 1f).coerceIn(0.85f, 1.3f)
            fontFamily = it.getString("fontFamily", "system") ?: "system"
            accentHex = it.getLong("accentHex", 0xFFC5BFFFL)
            themeMode = it.getString("theme", "dark") ?: "dark"
            coverColors = it.getBoolean("coverColors", true)
            compactOnScroll = it.getBoolean("compactOnScroll", true)
            backgroundUri = it.getString("backgroundUri", "") ?: ""
            lyricSize = it.getFloat("lyricSize", 28f).coerceIn(20f, 40f)
            lyricFont = it.getString("lyricFont", "system") ?: "system"
            lyricAnimation = it.getString("lyricAnimation", "letters") ?: "letters"
            lyricMotionMs = it.getFloat("lyricMotionMs", 360f).coerceIn(150f, 800f)
            dislikedIds = (it.getStringSet("disliked", emptySet()) ?: emptySet()).toSet()
            waveStrength = it.getFloat("waveStrength", 0.85f).coerceIn(0.25f, 1f)
            surfaceOpacity = it.getFloat("surfaceOpacity", 0.94f).coerceIn(0.65f, 1f)
            glass = it.getBoolean("glass", false)
            glassStrength = it.getFloat("glassStrength", 0.6f).coerceIn(0.2f, 1f)
            playerCover = it.getString("playerCover", "rounded").takeIf { value -> value in listOf("rounded", "square", "circle") } ?: "rounded"
            playerTrack = it.getInt("playerTrack", 4).coerceIn(2, 10)
            val localServer = "http://10.0.2.2:3001"
            val productionServer = "https://backend.example"
            val savedServer = it.getString("server", null)
            // backendAddress receives the saved value, if any, and the result becomes the API
            // client host.
            val server = backendAddress(savedServer, productionServer, productionServer != localServer)
            FentevelApiClient.hostUrl = server
            // Writes back only when the resolved host differs from what was saved, e.g. on a first
            // run, when nothing was saved and the key was null.
            if (savedServer != FentevelApiClient.hostUrl) it.edit().putString("server", FentevelApiClient.hostUrl).apply()
            // One-time step guarded by the desktopMobileDesign flag: a stored "CAPSULE" preset, or
            // a missing one, since the lookup default is "CAPSULE", is rewritten to "STANDARD",
            // and the flag is then set so later launches skip it.
            if (!it.getBoolean("desktopMobileDesign", false)) {
                if (it.getString("miniPlayer", "CAPSULE") == "CAPSULE") it.edit().putString("miniPlayer", "STANDARD").apply()
                it.edit().putBoolean("desktopMobileDesign", true).apply()
            }
            // valueOf throws for a name that matches no preset; runCatching turns that into
            // STANDARD instead of a crash.
            PlayerStateManager.miniPlayerPreset = runCatching { MiniPlayerPreset.valueOf(it.getString("miniPlayer", "STANDARD")!!) }.getOrDefault(MiniPlayerPreset.STANDARD)
        }
    }
    fun miniPlayer(value: MiniPlayerPreset) { PlayerStateManager.miniPlayerPreset = value; prefs?.edit()?.putString("miniPlayer", value.name)?.apply() }
    /**
     * The URI constructor throws URISyntaxException on malformed input, while failed checks throw
     * IllegalArgumentException.
     */
    @Throws(URISyntaxException::class)
    fun server(value: String) {
        if (AccountRepository.userId.isNotEmpty() && value.trim().trimEnd('/') != FentevelApiClient.hostUrl) {
            throw IllegalArgumentException("Перед сменой сервера выйдите из аккаунта Fentevel")
        }
        val uri = URI(value.trim())
        // Accepts only a scheme, host and optional port with an empty or "/" path; credentials,
        // query or fragment are rejected.
        require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path ?: "") in listOf("", "/")) { "Нужен адрес http:// или https:// без логина и пароля" }
        FentevelApiClient.hostUrl = value.trim().trimEnd('/')
        // Chart and release caches come from the previous server, so they are emptied before the
        // new host is saved.
        FentevelApiClient.cachedChartTracks = emptyList(); FentevelApiClient.cachedReleases = emptyList()
        prefs?.edit()?.putString("server", FentevelApiClient.hostUrl)?.apply()
    }
}
