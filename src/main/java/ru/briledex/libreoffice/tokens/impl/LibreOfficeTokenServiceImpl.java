package ru.briledex.libreoffice.tokens.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;

import ru.briledex.libreoffice.tokens.LibreOfficeTokenService;

/**
 * Issues one random token per user and keeps it, so the same user always gets the same token. A
 * UUID holds no '$' or '\', so it is safe as a String.replaceAll replacement.
 */
@Component(immediate = true, service = LibreOfficeTokenService.class)
public class LibreOfficeTokenServiceImpl implements LibreOfficeTokenService {

	/**
	 * Entries are never removed, so there is one per user for the component's life.
	 */
	private final Map<Long, String> tokens = new ConcurrentHashMap<>();

	@Override
	public String issueToken(Long userId) {
		// Atomic per key, so racing first calls share a token; a null id throws.
		return tokens.computeIfAbsent(userId, id -> UUID.randomUUID().toString());
	}

}
