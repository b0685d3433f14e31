/*
 * Hands out the access token that editor links carry for a user.
 */
package ru.briledex.libreoffice.tokens;

public interface LibreOfficeTokenService {

	String issueToken(Long userId);

}
