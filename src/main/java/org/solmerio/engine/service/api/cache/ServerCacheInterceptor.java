package org.solmerio.engine.service.api.cache;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Writer interceptor that keeps the written response entity of cached resource methods (those
 * with an {@link ACache} annotation without ETag contributors, see {@link CacheFeature}) in the
 * server-side response cache, from which the {@link ServerCacheHitFilter} answers later requests.
 * Only responses whose request was marked with a cache key by the {@link ServerCacheHitFilter} and
 * not marked with {@value #DO_NOT_CACHE_PROPERTY} are stored.
 */
public class ServerCacheInterceptor implements WriterInterceptor {

	/** Request property holding the key under which the response is cached. */
	/* package */ static final String CACHE_KEY_PROPERTY = "server-cache-key";

	/** Request property that prevents the response from being stored in the cache. */
	/* package */ static final String DO_NOT_CACHE_PROPERTY = "DO NOT CACHE RESPONSE";

	/** Maximum number of cached responses; the least recently used ones are evicted first. */
	private static final int MAX_CACHED_RESPONSES = 1000;

	/** The cached response entities by cache key. Values are soft, so memory pressure evicts them. */
	private static final Cache<String, CachedEntity> CACHE = CacheBuilder.newBuilder()
			.maximumSize(MAX_CACHED_RESPONSES).softValues().build();

	/** {@inheritDoc} */
	@Override
	public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {
		Object key = context.getProperty(CACHE_KEY_PROPERTY);
		if (key == null || Boolean.TRUE.equals(context.getProperty(DO_NOT_CACHE_PROPERTY))) {
			context.proceed();
			return;
		}

		OutputStream originalStream = context.getOutputStream();
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		context.setOutputStream(new FilterOutputStream(originalStream) {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
				copy.write(b);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				out.write(bytes, offset, length);
				copy.write(bytes, offset, length);
			}
		});
		try {
			context.proceed();
		} finally {
			context.setOutputStream(originalStream);
		}
		CACHE.put(key.toString(), new CachedEntity(copy.toByteArray(), context.getMediaType()));
	}

	/** Returns the cached entity for the key or <code>null</code> if there is none. */
	/* package */ static CachedEntity getCachedEntity(String key) {
		return CACHE.getIfPresent(key);
	}

	/** A cached response entity: the written bytes and their media type. */
	/* package */ record CachedEntity(byte[] content, MediaType mediaType) {
	}
}
