package com.galvitra.ui.importgpx

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galvitra.BuildConfig
import com.galvitra.R

/**
 * A browsable `ACTION_VIEW` link to the developer's website, with a `MAIN`/`CATEGORY_APP_BROWSER`
 * selector so that only a browser app handles it.
 */
internal fun developerWebsiteIntent(): Intent {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"))
        .apply { addCategory(Intent.CATEGORY_BROWSABLE) }
    // Resolution uses the selector, so an app that claims links for this domain cannot intercept
    // the tap; the chosen browser still receives the URL.
    intent.setSelector(
        Intent(Intent.ACTION_MAIN)
            .apply { addCategory(Intent.CATEGORY_APP_BROWSER) },
    )
    return intent
}

/**
 * Footer with two text links: the developer's website and the version badge, which opens the changelog.
 */
@Composable
internal fun DashboardFooter(
    version: String = BuildConfig.VERSION_NAME,
    onChangelog: () -> Unit,
) {
    val context = LocalContext.current
    // Screen-reader descriptions for both links.
    val devCaption = stringResource(R.string.developer_credit_description)
    // The version also appears as the badge text below.
    val versionCaption = stringResource(R.string.open_changelog, version)
    // Both links share one color set so they stay visually matched.
    val linkColors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The links sit at opposite ends and wrap onto separate lines when they don't fit side by side.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Both links keep a 48 dp minimum height so the touch target stays usable despite the
        // small text.
        TextButton(
            onClick = {
                try {
                    context.startActivity(developerWebsiteIntent())
                } catch (e: ActivityNotFoundException) {
                    // No browser available: tell the user instead of doing nothing.
                    Toast.makeText(context, R.string.browser_unavailable, Toast.LENGTH_LONG).show()
                } catch (e: SecurityException) {
                    // A SecurityException from the launch shows the same message instead of
                    // propagating out of the click handler.
                    Toast.makeText(context, R.string.browser_unavailable, Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics { contentDescription = devCaption },
            colors = linkColors,
        ) { Text("developer.example") }

        TextButton(
            onClick = onChangelog,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics { contentDescription = versionCaption },
            colors = linkColors,
        ) { Text(version) }
    }
}

/**
 * The footer of Home and Settings, with [version] on the badge that opens the changelog.
 */
@Composable
internal fun AppVersionFooter(version: String, onClick: () -> Unit) = DashboardFooter(version, onClick)
