/*
 * Builds a text model with one top-level system and a Stateflow section, stores it with a
 * truncated model in an in-memory binary index and runs the Simulink analysis processor through
 * ProcessorRun with both paths as added keys. Metric and finding classes are passed by full class
 * name, and yellow and red thresholds as name/value entries added alternately. Afterwards the ten
 * metrics of the readable model are read in partition order, the truncated model must have no
 * block count, and the only finding is the subsystem count above its yellow threshold.
 */
package com.melnevo.index.simulink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.ProcessorRun;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisProcessor;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

/**
 * The Simulink analysis, run by the processor driver with the block parameters the trigger of the Simulink analysis
 * configuration gives it, on a text model read by the Simulink model library.
 */
class SimulinkAnalysisTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/**
	 * A model with a subsystem (holding a loop and a line), a Stateflow chart of three states (one nested), a library
	 * link, a MATLAB function and an S-function (and one inside the chart, which does not count) gets its metric
	 * values and a finding for the subsystem count above its threshold; a model that cannot be read gets none.
	 */
	@Test
	void computesMetricsAndFindings() throws Exception {
		// Worked counts: the top system holds In1, Sub, Chart, Sat, Legacy and Fcn (6), Sub holds
		// x, G, For and y (4), Chart holds one S-Function (1), so 6 + 4 + 1 = 11 blocks. Sub and
		// Chart give 2 subsystems; Sat is the 1 library link, For the 1 loop, Fcn the 1 MATLAB
		// function, Legacy the 1 counted S-function; the three state entries give 3 states.
		String model = """
				Model {
				  Name "demo"
				  System {
				    Name "demo"
				    Block {
				      BlockType Inport
				      Name "In1"
				    }
				    Block {
				      BlockType SubSystem
				      Name "Sub"
				      Ports [1, 1]
				      System {
				        Name "Sub"
				        Block {
				          BlockType Inport
				          Name "x"
				        }
				        Block {
				          BlockType Gain
				          Name "G"
				        }
				        Block {
				          BlockType ForIterator
				          Name "For"
				        }
				        Block {
				          BlockType Outport
				          Name "y"
				        }
				        Line {
				          SrcBlock "x"
				          SrcPort 1
				          DstBlock "G"
				          DstPort 1
				        }
				      }
				    }
				    Block {
				      BlockType SubSystem
				      Name "Chart"
				      SFBlockType "Chart"
				      System {
				        Name "Chart"
				        Block {
				          BlockType "S-Function"
				          Name " SFunction "
				        }
				      }
				    }
				    Block {
				      BlockType Reference
				      Name "Sat"
				      SourceBlock "simulink/Discontinuities/Saturation"
				    }
				    Block {
				      BlockType "S-Function"
				      Name "Legacy"
				    }
				    Block {
				      BlockType MATLABFcn
				      Name "Fcn"
				    }
				    Line {
				      SrcBlock "In1"
				      SrcPort 1
				      DstBlock "Sub"
				      DstPort 1
				    }
				  }
				}
				Stateflow {
				  machine {
				    id 1
				    name "demo"
				  }
				  chart {
				    id 2
				    name "demo/Chart"
				    treeNode [0 3 0 0]
				  }
				  state {
				    id 3
				    labelString "A"
				    treeNode [2 0 0 4]
				  }
				  state {
				    id 4
				    labelString "B"
				    treeNode [2 5 3 0]
				  }
				  state {
				    id 5
				    labelString "B1"
				    treeNode [4 0 0 0]
				  }
				  transition {
				    id 6
				    linkNode [2 0 0]
				    src {
				      id 3
				    }
				    dst {
				      id 4
				    }
				  }
				  instance {
				    id 7
				    name "demo/Chart"
				    machine 1
				    chart 2
				  }
				}
				""";
		// A binary index, because the processor reads the model from the binary content
		// parameters.
		BinaryElementIndex content = new BinaryElementIndex(new InMemoryStore());
		content.setValue("models/demo.mdl", model.getBytes(StandardCharsets.UTF_8));
		// The closing braces are missing, so the model cannot be read; the run must still succeed.
		content.setValue("models/broken.mdl", "Model {\n  Name \"broken\"\n".getBytes(StandardCharsets.UTF_8));
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("binary-content.r-index", content);
		// Both models count as added keys, with no removed keys.
		parameters.add("binary-content.delta", KeyDelta.fromStrings(List.of("models/demo.mdl", "models/broken.mdl"), List.of()));
		parameters.add("metrics.rw-index", metrics);
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		for (String metric : List.of("BlockCount", "SubsystemCount", "NestingDepth", "MaximumBlocksInSubsystem",
				"LibraryLinkCount", "LoopCount", "MatlabFunctionCount", "SFunctionCount", "StateflowChartCount",
				"StateCount")) {
			// Each metric name is turned into a full class name by adding the package prefix and
			// the "Metric" suffix.
			parameters.add("metric.class", "com.melnevo.index.simulink.analysis.metric." + metric + "Metric");
		}
		for (String finding : List.of("SubsystemCount", "NestingDepth", "StateflowChartCount")) {
			parameters.add("finding.class", "com.melnevo.index.simulink.analysis.finding." + finding + "Finding");
		}
		// Each entry is "name:yellow:red"; the subsystem entry gives yellow 1 and red 3, so a
		// count of 2 exceeds yellow but not red.
		for (String thresholds : List.of("subsystemThresholds:1:3", "nestingDepthThresholds:5:8",
				"stateflowChartsThresholds:5:10")) {
			String[] nameAndValues = thresholds.split(":");
			// Names and values are added alternately, so the n-th name lines up with the n-th
			// value.
			parameters.add("analysis-parameter.name", nameAndValues[0] + "-yellow");
			parameters.add("analysis-parameter.value", nameAndValues[1]);
			parameters.add("analysis-parameter.name", nameAndValues[0] + "-red");
			parameters.add("analysis-parameter.value", nameAndValues[2]);
		}

		// The unreadable model does not fail the run.
		assertThat(ProcessorRun.run(SimulinkAnalysisProcessor.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		// Same order as the metric classes; containsExactly compares the values in this order.
		List<String> partitions = List.of("#blocks", "#subsystems", "#nesting", "#max-blocks-in-subsystem",
				"#library-links", "#loops", "#matlab-functions", "#s-functions", "#stateflow-charts", "#states");
		assertThat(metrics.getValues(MetricsIndex.buildPartitionAndPathList(partitions, List.of("models/demo.mdl"))))
				.containsExactly(11d, 2d, 3d, 6d, 1d, 1d, 1d, 1d, 1d, 3d);
		// The truncated model gets no metric value at all.
		assertThat(metrics.getValue("#blocks", "models/broken.mdl")).isNull();
		// Only the subsystem finding exists, reported against the model's own path.
		assertThat(findings.getFindings(SimulinkFindingAnalysisBase.SIMULINK_FINDINGS_PARTITION, "models/demo.mdl"))
				.extracting(IndexFinding::getMessage, finding -> finding.getLocation().getUniformPath())
				.containsExactly(tuple("Violation of the Subsystems threshold of 1: 2",
						"models/demo.mdl"));
	}
}
