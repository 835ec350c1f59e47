/*
 * Wraps the Olympiads card body in a PortalCard so it can be one item of a lazy list, passing all
 * four shared states straight through without reading them.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet

@Composable
internal fun LazyItemScope.OlympiadsItemContent(
    walletDelegate: MutableState<StudentWallet?>,
    studentDelegate: MutableState<StudentSession?>,
    introductionDelegate: MutableState<String>,
    loadingDelegate: MutableState<Boolean>,
) {
    PortalCard {
        // PortalCardContent needs a ColumnScope receiver, which the PortalCard content lambda
        // provides; the states go on as MutableState objects so reads happen further down.
        PortalCardContent(
            walletDelegate = walletDelegate,
            studentDelegate = studentDelegate,
            introductionDelegate = introductionDelegate,
            loadingDelegate = loadingDelegate,
        )
    }
}
