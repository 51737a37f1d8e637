/*
 * Checks how a cluster of exec agents shares concurrent users and how it is written to and read
 * from text. splitUsers gives each member its load-factor share, rounded so the counts add up to
 * the total. The text form holds one cluster after another, and reading past the last one returns
 * null.
 */
package syteto.execagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ExecAgentClusterDataTest {

	private static ExecAgentClusterData cluster(float... loadFactors) {
		ExecAgentClusterData cluster = new ExecAgentClusterData(7L, "c");
		for (int i = 0; i < loadFactors.length; i++) {
			cluster.addMember(new ExecAgentClusterDataMember(7L, 100L + i, loadFactors[i]));
		}
		return cluster;
	}

	@Test
	public void usersAreSplitByLoadFactorAndSumToTheTotal() {
		// 4 users at 1:3 split exactly into 1 and 3.
		assertArrayEquals(new int[] {1, 3}, cluster(1f, 3f).splitUsers(4));
		// 10 users over 1:1:1 = 3.33 each: the one left over goes to the first
		assertArrayEquals(new int[] {4, 3, 3}, cluster(1f, 1f, 1f).splitUsers(10));
		// 1.33 and 2.67: the larger remainder gets the user left over
		assertArrayEquals(new int[] {1, 3}, cluster(1f, 2f).splitUsers(4));
		// 1 user at 1:3 is 0.25 and 0.75; the larger remainder takes the single user.
		assertArrayEquals(new int[] {0, 1}, cluster(1f, 3f).splitUsers(1));
		// With all load factors at zero, all 3 users are still placed, and the leftover goes to
		// the first member.
		assertArrayEquals(new int[] {2, 1}, cluster(0f, 0f).splitUsers(3));
	}

	@Test
	public void textFormKeepsMembersAndUsers() throws Exception {
		ExecAgentClusterData cluster = cluster(1f, 3f);
		// Gives member 101 three users. After reading back, the total is 3, and its load factor of
		// 3 out of 4 is 75 percent.
		cluster.updateConcurrentUsers(101L, 3);
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		cluster.writeToTextFile(bw);
		// A second cluster follows in the same stream, so each read has to stop at the end of its
		// own cluster.
		cluster(2f).writeToTextFile(bw);
		bw.close();

		BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
		ExecAgentClusterData read = ExecAgentClusterData.readFromTextFile(br);
		assertEquals(7L, read.getClusterId());
		assertEquals("c", read.getClusterName());
		assertEquals(2, read.getMembers().length);
		assertEquals(3f, read.getMember(101L).getLoadFactor(), 0f);
		assertEquals(3, read.getTotalConcurrentUsers());
		assertEquals(75f, read.getLoadFactorPercent(101L), 0.001f);
		assertEquals(1, ExecAgentClusterData.readFromTextFile(br).getMembers().length);
		// Null, not an exception, marks the end of the stream.
		assertEquals(null, ExecAgentClusterData.readFromTextFile(br));
	}
}
