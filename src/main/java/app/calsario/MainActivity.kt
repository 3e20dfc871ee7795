/*
 * Shows GateScreen inside CalsaRioTheme as the whole content of this activity, drawn edge to edge.
 */
package app.calsario

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.calsario.ui.CalsaRioTheme
import app.calsario.ui.GateScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window already draws behind the system bars when the UI
        // is composed.
        enableEdgeToEdge()
        setContent { CalsaRioTheme { GateScreen() } }
    }
}
