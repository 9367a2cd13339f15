package org.solmerio.lib.commons.graph;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

/**
 * Renders graphs given in the GraphViz DOT language by running the GraphViz {@code dot} program, which must be on
 * the path.
 */
public class GraphvizGenerator {

	/** The name of the GraphViz executable. */
	private static final String DOT_EXECUTABLE = "dot";

	/** Renders the DOT graph as image. */
	public BufferedImage generateImage(String dotGraph) throws GraphvizException {
		byte[] png = render(dotGraph, EGraphvizOutputFormat.PNG);
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
			if (image == null) {
				throw new GraphvizException("GraphViz produced no readable image.");
			}
			return image;
		} catch (IOException e) {
			throw new GraphvizException("Could not read the image GraphViz produced: " + e.getMessage(), e);
		}
	}

	/** Renders the DOT graph in the given format into the file. */
	public void generateFile(String dotGraph, File file, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		Files.write(file.toPath(), render(dotGraph, format));
	}

	/** Runs dot on the graph and returns its output in the given format. */
	private static byte[] render(String dotGraph, EGraphvizOutputFormat format) throws GraphvizException {
		Process process;
		try {
			process = new ProcessBuilder(DOT_EXECUTABLE, "-T" + format.getFileExtension()).start();
		} catch (IOException e) {
			throw new GraphvizException("Could not run GraphViz (" + DOT_EXECUTABLE + "): " + e.getMessage(), e);
		}
		try {
			CompletableFuture<byte[]> output = readAsync(process.getInputStream());
			CompletableFuture<byte[]> errors = readAsync(process.getErrorStream());
			try (OutputStream input = process.getOutputStream()) {
				input.write(dotGraph.getBytes(StandardCharsets.UTF_8));
			}
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new GraphvizException("GraphViz failed with exit code " + exitCode + ": "
						+ new String(errors.join(), StandardCharsets.UTF_8).trim());
			}
			return output.join();
		} catch (IOException e) {
			throw new GraphvizException("Could not pass the graph to GraphViz: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GraphvizException("Interrupted while waiting for GraphViz.", e);
		} finally {
			process.destroy();
		}
	}

	/** Reads the stream completely in another thread. */
	private static CompletableFuture<byte[]> readAsync(InputStream stream) {
		return CompletableFuture.supplyAsync(() -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = stream) {
				in.transferTo(bytes);
			} catch (IOException e) {
				// the bytes read so far are returned; a broken pipe shows in the exit code
			}
			return bytes.toByteArray();
		});
	}
}
