/*
 * Builds a rewards screen in Jetpack Compose that enlarges or shrinks all of its content to fit
 * the available width, plus a reusable blue action button with a drawn pencil icon. RewardsLanding
 * measures the width, derives a density scale and hands the content to RewardsLandingContent under
 * that density. MeritAction and MeritLabels are internal, so other code in this module can build
 * buttons from the label pairs.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default value of the information parameter of RewardsLanding, so callers that pass nothing get
 * this explanatory text.
 */
const val MERIT_INFORMATION =
    "Conclua quatro testes válidos, com pelo menos 30% de aproveitamento em " +
        "cada teste, ou alcance 270 pontos em testes válidos para obter um " +
        "código de mérito de 1 GB. Pode combinar disciplinas diferentes. Na " +
        "Olimpíada, cumpra este requisito no mesmo dia e obtenha pelo menos " +
        "30% na prova. No semanal, cumpra o requisito em cada dia, de segunda " +
        "a sexta. A classificação e os sorteios das Olimpíadas e do semanal " +
        "continuam por disciplina. Copie o código, acompanhe o sorteio e, se " +
        "for premiado, cole-o nesta aba para indicar a carteira e solicitar o " +
        "envio manual. As recompensas são oferecidas por mérito académico " +
        "pela Empresa Exemplo e não por assistir a vídeos publicitários. " +
        "Os anúncios servem apenas para obter vidas no aplicativo."

private val MeritBlue = Color(0xFF4359A3)

/**
 * Each pair holds a key and the button text for it; only the second label has an explicit line
 * break.
 */
internal val MeritLabels = listOf(
    "tests" to "Cole aqui o seu ambiente de mérito de 1 GB",
    "olympiad_daily" to "Cole aqui o ambiente de mérito da\nOlimpíada Académica diário",
    "weekly" to "Cole aqui o seu ambiente de mérito semanal"
)

@Composable
fun RewardsLanding(
    onRedeem: (String) -> Unit,
    onBrowse: () -> Unit,
    information: String = MERIT_INFORMATION
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val base = LocalDensity.current
        // Scale the layout relative to a 337dp reference width
        val scale = (maxWidth / 337.dp).coerceIn(0.90f, 1.35f)
        // For a 400dp wide screen the scale is 400/337 ≈ 1.19, while a 280dp screen gives 0.83,
        // which is clamped to 0.90. Because sp converts through density times fontScale, text
        // grows or shrinks along with dp sizes.
        CompositionLocalProvider(
            LocalDensity provides Density(base.density * scale, base.fontScale)
        ) {
            // The result of RewardsLandingContent is invoked right away inside the provider, so
            // everything it draws sees the scaled density.
            RewardsLandingContent(onBrowse, onRedeem, information)()
        }
    }
}

/**
 * twoLines raises the minimum height from 38dp to 44dp so that a label with two lines still fits.
 */
@Composable
internal fun MeritAction(label: String, twoLines: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(7.dp),
        color = MeritBlue
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = if (twoLines) 44.dp else 38.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width left after the icon and spacing, keeping the
            // icon at the right edge.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 11.sp, lineHeight = 12.sp
            )
            // Pencil icon drawn on a 16-unit grid
            Canvas(Modifier.size(15.dp)) {
                // One grid unit is the canvas width divided by 16, so at 15dp a unit is about
                // 0.94dp.
                val u = size.width / 16f
                // Pencil body is a thick diagonal with butt ends; the gap up to the cap stroke at
                // (12,4) separates the two pieces.
                drawLine(
                    Color.White, Offset(5f * u, 11f * u), Offset(11f * u, 5f * u),
                    strokeWidth = 4f * u, cap = StrokeCap.Butt
                )
                drawLine(
                    Color.White, Offset(12f * u, 4f * u), Offset(13f * u, 3f * u),
                    strokeWidth = 4f * u, cap = StrokeCap.Round
                )
                // Filled triangle at the lower left forms the pencil tip.
                drawPath(
                    Path().apply {
                        moveTo(2f * u, 14f * u)
                        lineTo(3f * u, 10f * u)
                        lineTo(6f * u, 13f * u)
                        close()
                    },
                    Color.White
                )
            }
        }
    }
}
