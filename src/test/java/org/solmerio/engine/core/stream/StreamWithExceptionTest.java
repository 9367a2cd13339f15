/*
 * Tests IStreamWithException, a stream whose operations may throw a declared checked exception.
 * The first test traces elements through a failing mapper and checks what gets closed. The second
 * covers batch, zip, flatMapStream and iteration on small number streams built by numbers.
 */
package org.solmerio.engine.core.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Streams whose operations throw checked exceptions. */
class StreamWithExceptionTest {

	/** A checked exception of a mapper reaches the caller as such; the source and terminal handlers are closed. */
	@Test
	void checkedExceptionPropagatesAndStreamIsClosed() {
		List<String> events = new ArrayList<>();
		// The source yields 1 to 4 and records "source closed" when closed.
		IStreamWithException<Integer, IOException> stream = IStreamWithException
				.of(IStreamSource.of(IOException.class, () -> events.add("source closed"), 1, 2, 3, 4));
		// The mapper fails on the second element, and the IOException reaches the caller
		// unwrapped.
		IOException exception = assertThrows(IOException.class, () -> stream.map(number -> {
			events.add("map " + number);
			if (number == 2) {
				throw new IOException("bad " + number);
			}
			return number;
		}).afterTerminal(() -> {
			throw new IOException("close failed");
		}).forEach(number -> events.add("consumed " + number)));

		assertEquals("bad 2", exception.getMessage());
		// The handler's failure is attached as a suppressed exception, so the mapper's exception
		// stays primary.
		assertEquals("close failed", exception.getSuppressed()[0].getMessage());
		// Elements pass one at a time: 1 is mapped and consumed before 2 is mapped, 3 and 4 are
		// never reached, and the source is still closed.
		assertEquals(List.of("map 1", "consumed 1", "map 2", "source closed"), events);
		// After its terminal operation has run, the stream cannot be reused.
		assertThrows(IllegalStateException.class, () -> stream.filter(number -> true));
	}

	/** Batching, zipping and flat mapping keep the order; zipping streams of unequal length fails. */
	@Test
	void batchZipAndFlatMap() throws IOException {
		// batch(2) on five numbers gives [1, 2], [3, 4] and a final batch of one.
		assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)),
				numbers(1, 2, 3, 4, 5).batch(2).collect(Collectors.toList()));
		// zip pairs elements by position: 1 with a and 2 with b.
		assertEquals(List.of("1a", "2b"), numbers(1, 2)
				.zip(IStreamWithException.of("a", "b").<IOException> withException(IOException.class))
				.map(pair -> pair.getFirst() + pair.getSecond()).collect(Collectors.toList()));
		// Two numbers against one letter fails with IllegalStateException when the terminal count
		// runs.
		assertThrows(IllegalStateException.class, () -> numbers(1, 2)
				.zip(IStreamWithException.of("a").<IOException> withException(IOException.class)).count());
		// Each n expands to 1..n: 1, then 1, 2, then 1, 2, 3, kept in order.
		assertEquals(List.of(1, 1, 2, 1, 2, 3), numbers(1, 2, 3)
				.flatMapStream(number -> Stream.iterate(1, i -> i <= number, i -> i + 1)).collect(Collectors.toList()));

		IIteratorWithException<Integer, IOException> iterator = numbers(7, 8).toIterator();
		assertEquals(7, iterator.next());
		// List.of evaluates its arguments left to right: hasNext is true, next gives 8, and then
		// hasNext is false.
		assertEquals(List.of(true, 8, false), List.of(iterator.hasNext(), iterator.next(), iterator.hasNext()));
	}

	/** Returns a stream of the numbers. */
	private static IStreamWithException<Integer, IOException> numbers(Integer first, Integer... further) {
		// withException sets IOException as the declared exception type of the stream.
		return IStreamWithException.of(first, further).withException(IOException.class);
	}
}
