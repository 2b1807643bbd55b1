/*
 * Checks BucketizerTool2's chi-merge rules on hand-made partitions: the chi2 statistic, merging of
 * adjacent values within min and max bin counts and a confidence threshold, and the argument
 * refusals of the Spark-level methods. The chi helper passes rows of (value, count, count) for
 * feature f as one partition iterator and keeps only the resulting bin edges. UDFPartitioner is
 * checked separately.
 */
package com.mob.mobai.feature

import breeze.linalg.DenseMatrix
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class ChiMergeRulesTest {
  private val tool = new BucketizerTool2()

  private def chi(bins: (Int, Int), confidence: Double, rows: (Double, Long, Long)*) =
    // chiBucketizer returns a pair. Its second element is the sequence of (lower, upper) bin edges
    // compared here.
    tool.chiBucketizer(rows.map(r => Row("f", r._1, r._2, r._3)).iterator, Map("f" -> bins), confidence)._2.toSeq

  private def refusal(call: => Any): String =
    // Returns the IllegalArgumentException message. If no exception is thrown, fail raises an
    // AssertionError that escapes the catch.
    try { call; fail("no refusal"); "" } catch { case e: IllegalArgumentException => e.getMessage }

  // Merging these down to two bins goes through the first, middle and last pairs, each needing its
  // neighbours' chi updated.
  private val rows = Seq((1.0, 6L, 1L), (2.0, 8L, 3L), (3.0, 1L, 5L), (4.0, 7L, 7L), (5.0, 3L, 1L), (6.0, 9L, 1L))

  @Test def chi2OfOppositeRows(): Unit = {
    // Counts 10/0 against 0/10 give an expected 5 per cell, so chi2 = 4 × (10 − 5)² / 5 = 20.
    assertEquals(20.0, tool.chi2(DenseMatrix((1.0, 10.0, 0.0), (2.0, 0.0, 10.0)), 0), 1e-9)
  }

  @Test def emptyPartitionAndSingleBin(): Unit = {
    // An empty iterator yields the marker "fill". With a max of 1 bin, all rows merge into one bin
    // from 1 to just past 6.
    assertEquals("fill", tool.chiBucketizer(Iterator.empty, Map(), 0.0)._1)
    assertEquals(Seq((1.0, 6.000001)), chi((0, 1), 0.0, rows: _*))
  }

  @Test def lowestChiPairsMergeWithinMaxBinsAndConfidence(): Unit = {
    // Capping at 2 bins leaves a cut at 5. Confidence 3.841 stops merging earlier, leaving cuts at
    // 3 and 5.
    assertEquals(Seq((1.0, 5.0), (5.0, 6.000001)), chi((1, 2), 0.0, rows: _*))
    assertEquals(Seq((1.0, 3.0), (3.0, 5.0), (5.0, 6.000001)), chi((1, 10), 3.841, rows: _*))
  }

  @Test def mergingStopsAtMinBinsWithFloorOne(): Unit = {
    // Confidence 1000 would merge everything, but min 4 keeps four bins, and min 0 acts as 1.
    assertEquals(4, chi((4, 5), 1000.0, rows: _*).length)
    assertEquals(Seq((1.0, 6.000001)), chi((0, 5), 1000.0, rows: _*))
  }

  @Test def rowsSharingAZeroLabelCountMergeFirst(): Unit = {
    // Values 1 and 2 both have a zero second count, so their chi is 0, not above confidence 0, and
    // they merge. The top edge becomes 3.000001.
    assertEquals(Seq((1.0, 3.0), (3.0, 3.000001)), chi((1, 10), 0.0, (1.0, 5L, 0L), (2.0, 3L, 0L), (3.0, 0L, 4L)))
  }

  @Test def refusals(): Unit = {
    val spark = TestSession.spark
    import spark.implicits._
    val df = Seq((1.0, 0), (2.0, 1), (3.0, 2)).toDF("x", "y")
    // Refused cases: min above max (3 > 1), initBin equal to max, and, with init = false, a label
    // with three distinct values.
    assertTrue(refusal(tool.chiBucketizerMultiColumns(spark, df, Array("x"), Array((3, 1)), "y")).contains("3 > 1"))
    assertTrue(refusal(tool.chiBucketizerMultiColumns(spark, df, Array("x"), Array((1, 5)), "y", initBin = 5))
      .contains("initBins = 5 and max bin is 5"))
    assertTrue(refusal(tool.chiBucketizerMultiColumns(spark, df, Array("x"), Array((1, 3)), "y", init = false))
      .contains("now have 3disticnt label"))

    val long = Seq(("a", 1.0, 0), ("a", 2.0, 1), ("b", 1.0, 2)).toDF("k", "v", "y")
    // The key-value form refuses three label values, and gives "Partition Wrong!" when a requested
    // key such as z is absent.
    assertTrue(refusal(tool.chiBucketizerMultiKeyValue(spark, long, "k", "v", "y", Seq("a", "b"), Array((1, 3), (1, 3))))
      .contains("now have 3 distinct value"))
    assertTrue(refusal(tool.chiBucketizerMultiKeyValue(spark, long.filter($"y" < 2), "k", "v", "y", Seq("a", "z"),
      Array((1, 3), (1, 3)))).contains("Partition Wrong!"))
  }

  @Test def partitionerCountsNamesOnceAndRefusesUnknownKeys(): Unit = {
    val p = new UDFPartitioner(Array("a", "b", "a"))
    // The duplicate a counts once, so b is partition 1, and the unknown key z throws
    // NoSuchElementException.
    assertEquals(2, p.numPartitions)
    assertEquals(1, p.getPartition("b"))
    try { p.getPartition("z"); fail("unknown key") } catch { case _: NoSuchElementException => }
  }
}
