/*
 * Shows the launch screen and enforces a one-time user agreement before the app moves on to its
 * web route. On first composition it reads a stored boolean flag. If the flag is set, it navigates
 * away after one second. Otherwise it shows an agreement dialog after 200 ms. Agreeing stores the
 * flag and navigates, while disagreeing closes the activity task and ends the process. Tapping a
 * link in the dialog puts that link's URL into state, which opens a full-screen viewer built on
 * one WebView that the screen creates once and reuses.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.teldabex.teacher.MainActivity
import com.teldabex.teacher.ui.compositions.TeacherAlertDialog
import com.teldabex.teacher.ui.screen.Simulate
import kotlinx.coroutines.delay
import kotlin.system.exitProcess

@Composable
fun LaunchScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Starts false, so the dialog appears only after the 200 ms delay in the effect below has
    // passed.
    var showDialog by remember { mutableStateOf(false) }
    // An empty string means no viewer is shown; any other value is the URL of the page to display.
    var viewProtocol by remember { mutableStateOf("") }

    // Wrapped in remember so the preferences lookup happens once and not on every recomposition.
    val preferences = remember { 
        context.getSharedPreferences(MainActivity.UserSharedPreferencesKey, Context.MODE_PRIVATE) 
    }
    // Read only once, and only the one-shot effect below uses it; onAgreeAction writes the stored
    // flag but leaves this state as it is.
    var hasAgreed by remember { 
        mutableStateOf(preferences.getBoolean(MainActivity.UserAgreeKey, false)) 
    }

    // Shared WebView used to display the agreement pages
    val view = remember {
        // The view ignores focus, clicks and long clicks. JavaScript is on, DOM storage and
        // script-opened windows are off, and text is scaled to 85 percent.
        WebView(context).apply {
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false
            isLongClickable = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                javaScriptCanOpenWindowsAutomatically = false
                textZoom = 85
                useWideViewPort = true
                loadWithOverviewMode = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            }
            // Asks for a stable layout drawn behind system bars, using the older flag-based
            // visibility API.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    // Pops everything up to and including the start destination, so pressing back on the web route
    // cannot return here; launchSingleTop avoids stacking a second copy of that route.
    val navigateToHome = {
        navController.navigate(MainActivity.ROUTE_WEB) {
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
                inclusive = true
            }
            launchSingleTop = true
        }
    }

    // Users who already agreed go straight on; others are shown the agreement dialog
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition and not on
        // recomposition.
        if (hasAgreed) {
            delay(1000)
            navigateToHome()
        } else {
            delay(200)
            showDialog = true
        }
    }

    // apply() saves the flag asynchronously, and navigation does not wait for that write to
    // finish.
    val onAgreeAction = {
        showDialog = false
        preferences.edit().putBoolean(MainActivity.UserAgreeKey, true).apply()
        navigateToHome()
    }

    // finishAffinity runs only when the context really is an Activity, but exitProcess(0) ends the
    // process in every case.
    val onDisagreeAction = {
        showDialog = false
        (context as? Activity)?.finishAffinity()
        exitProcess(0)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Because the Box aligns content to BottomCenter, the title block sits at the bottom of a
        // white screen.
        WelcomeContent()
        
        // Later children of a Box draw on top, so when both are visible the protocol viewer covers
        // the dialog.
        if (showDialog) {
            // Setting a non-empty URL is what opens the viewer; the dialog stays in composition
            // underneath it.
            val onViewProtocolAction = { url: String -> viewProtocol = url }
            AgreementDialog(
                onAgree = onAgreeAction,
                onDisagree = onDisagreeAction,
                onViewProtocol = onViewProtocolAction
            )
        }
        
        if (viewProtocol.isNotEmpty()) {
            ProtocolViewer(
                url = viewProtocol,
                webView = view,
                onBack = { viewProtocol = "" }
            )
        }
    }
}

@Composable
private fun WelcomeContent() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "晨计",
            style = TextStyle(
                color = Color.Black,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "您身边的智能教师助手",
            style = TextStyle(
                color = Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Light
            )
        )
    }
}

@Composable
private fun AgreementDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onViewProtocol: (String) -> Unit
) {
    TeacherAlertDialog(
        "用户协议及隐私保护",
        {
            // Each link is wrapped in a pushStringAnnotation/pop pair, so only its bracketed title
            // carries the tag and URL; the connecting text carries no annotation.
            val annotatedText = buildAnnotatedString {
                append("欢迎使用我们的产品和服务！请充分阅读并理解")
                
                pushStringAnnotation(
                    tag = "user_agreement",
                    annotation = "https://static.app.example/html/user-agreement/index.html"
                )
                withStyle(
                    style = TextStyle(
                        color = Color(0xFF0D5EFE),
                        fontWeight = FontWeight.Bold
                    ).toSpanStyle()
                ) {
                    append("《用户协议》")
                }
                pop()
                
                append("和")
                
                pushStringAnnotation(
                    tag = "privacy_policy",
                    annotation = "https://static.app.example/html/privacy-policy/index.html"
                )
                withStyle(
                    style = TextStyle(
                        color = Color(0xFF0D5EFE),
                        fontWeight = FontWeight.Bold
                    ).toSpanStyle()
                ) {
                    append("《隐私政策》")
                }
                pop()

                append("，点击‘同意’按钮代表您已阅读并同意以上协议的全部内容。")
            }

            // A tap at a character offset looks up the annotations that cover that offset. A tap
            // inside the first bracketed title finds the user_agreement entry and passes its URL
            // on, while a tap on plain text finds nothing and does nothing.
            ClickableText(
                text = annotatedText,
                style = MaterialTheme.typography.bodyMedium.copy(color = Color.Black),
                modifier = Modifier.padding(bottom = 12.dp),
                onClick = { offset ->
                    annotatedText.getStringAnnotations(offset, offset)
                        .firstOrNull()?.let { annotation ->
                            onViewProtocol(annotation.item)
                        }
                }
            )
        },
        false,
        "同意",
        "不同意",
        onDisagree,
        onAgree
    )
}

/**
 * Takes the WebView from the caller so the same instance is used every time the viewer opens.
 */
@Composable
private fun ProtocolViewer(
    url: String,
    webView: WebView,
    onBack: () -> Unit
) {
    Simulate(modifier = Modifier.fillMaxSize(), onDismissRequest = onBack) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is picked by substring: any URL containing "privacy-policy" gets the
                // privacy title, and every other URL gets the agreement title.
                TopAppBar(
                    title = {
                        Text(text = if (url.contains("privacy-policy")) "隐私政策" else "用户协议")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.White,
                        navigationIconContentColor = Color.Black,
                        titleContentColor = Color.Black
                    ),
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null
                            )
                        }
                    }
                )
                // The factory runs when this view enters composition, so each opening loads the
                // current URL; a URL change while the viewer stays open would not reload it.
                AndroidView(
                    factory = { 
                        webView.apply { loadUrl(url) }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // Builds a navigation controller with no graph set, so the preview only renders the screen.
    val navController = NavHostController(LocalContext.current)
    LaunchScreen(navController)
}
