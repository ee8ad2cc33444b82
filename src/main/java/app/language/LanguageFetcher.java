/*
 * Declares a suspend-style fetch of available languages. The trailing Continuation receives the
 * LanguagesResult, and the Object return may be the coroutine suspension marker instead of a
 * value.
 */
package app.language;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.language.model.LanguagesResult;

import kotlin.coroutines.Continuation;

public interface LanguageFetcher {
    @Nullable
    Object fetchAvailableLanguages(@NotNull String scenario, @NotNull String languageCode, boolean refresh, @NotNull Continuation<? super LanguagesResult> continuation);
}
