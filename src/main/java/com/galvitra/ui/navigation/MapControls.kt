package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galvitra.R

@Composable
fun ZoomOutIcon() {
    // The second argument is the content description that screen readers announce; both zoom icons
    // share the fixed 24dp size.
    Icon(
        painterResource(R.drawable.ic_zoom_out),
        stringResource(R.string.zoom_out),
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ZoomInIcon() {
    Icon(
        painterResource(R.drawable.ic_zoom_in),
        stringResource(R.string.zoom_in),
        modifier = Modifier.size(24.dp)
    )
}
