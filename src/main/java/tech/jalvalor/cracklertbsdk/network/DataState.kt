package tech.jalvalor.cracklertbsdk.network

/** The RTB SDK's calls give the same result type as the core SDK's backend calls. */
typealias DataState<T> = tech.jalvalor.core_sdk.network.DataState<T>
