/*
 * Exercises BucketizerTool2's Spark bucketing methods end to end: its main over a Hive table, the
 * fixed-split and quantile bucketizers, and the chi-merge bucketizers over wide and key-value
 * frames. Each test builds a small frame, runs one method and checks the bucket columns or bin
 * table it returns. All tests share the single Hive-enabled session from TestSession.
 * mainBinsTheHiveTable needs HiveTableStandIn.main to write the table before BucketizerTool2.main
 * reads it.
 */
package com.mob.mobai.feature

import java.io.ByteArrayOutputStream

import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

object TestSession {
  // The JVM's first session must have Hive support, or main's enableHiveSupport() is ignored.
  lazy val spark: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()
}

class BucketizerJobsTest {
  private lazy val spark = TestSession.spark
  import spark.implicits._

  private val tool = new BucketizerTool2()

  // Label 0 for x = 1..5 and 1 for x = 6..10, two rows each.
  private def flip = (1 to 10).flatMap(x => Seq.fill(2)((x.toDouble, if (x > 5) 1 else 0)))

  @Test def mainBinsTheHiveTable(): Unit = {
    HiveTableStandIn.main(Array())
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(BucketizerTool2.main(Array()))
    // Only the rows of the printed table start with "|". The first is the header, which must hold
    // a _Bucket column for each column except gender, and the remaining rows must number 10.
    val lines = out.toString.split("\n").filter(_.startsWith("|"))
    HiveTableStandIn.columns.filter(_ != "gender").foreach(f => assertTrue(f, lines.head.contains(s"|${f}_Bucket|")))
    assertEquals(10, lines.length - 1)
  }

  @Test def splitsBucketizerKeepsNaNInExtraBucket(): Unit = {
    val df = Seq((-5.0, 0.5), (5.0, 1.5), (20.0, 2.0), (Double.NaN, 0.0)).toDF("a", "b")
    val inf = Double.PositiveInfinity
    // For a, -5 is expected in bucket 0, 5 in 1 and 20 in 2, and NaN in bucket 3, one past a's
    // three buckets. For b, 2.0 equals the top split yet is expected in the last bucket, 1.
    val res = tool.splitsBucketizer(df, Array("a", "b"), Array(Array(-inf, 0.0, 10.0, inf), Array(0.0, 1.0, 2.0)))
    assertEquals(Seq((0.0, 0.0), (1.0, 1.0), (2.0, 1.0), (3.0, 0.0)),
      res.select("a_Bucket", "b_Bucket").as[(Double, Double)].collect().toSeq)
  }

  @Test def quantileBucketizerOrdersValuesIntoNBuckets(): Unit = {
    val df = ((1 to 8).map(_.toDouble) :+ Double.NaN).map(x => (x, -x)).toDF("a", "b")
    // Column a gets 4 buckets and b gets 2, each named with the suffix q. a holds 1..8 and b holds
    // -1..-8, plus one NaN row.
    val res = tool.quantileBucketizer(df, Array("a", "b"), Array(4, 2), "q")
    for ((c, n) <- Seq(("a", 4), ("b", 2))) {
      val rows = res.select(c, s"${c}_q").as[(Double, Double)].collect()
      // Ordered by value, bucket indices must never decrease and must use every index 0..n-1. The
      // NaN row must land in bucket n.
      val (valid, nan) = rows.partition(!_._1.isNaN)
      val buckets = valid.sortBy(_._1).map(_._2).toSeq
      assertEquals(c, buckets.sorted, buckets)
      assertEquals(c, (0 until n).map(_.toDouble), buckets.distinct)
      assertEquals(c, n.toDouble, nan.head._2, 0.0)
    }
  }

  @Test def chiBucketizerMultiColumnsCutsWhereTheLabelFlips(): Unit = {
    val df = flip.toDF("x", "y")
    // The label flips only between x = 5 and x = 6. With init = false and at most 5 bins, 1..5
    // must share one bucket and 6..10 another.
    val plain = tool.chiBucketizerMultiColumns(spark, df, Array("x"), Array((1, 5)), "y", init = false)
    val buckets = plain.select("x", "x_Bucket").as[(Double, Double)].collect().toMap
    assertEquals(Set(buckets(1.0)), (1 to 5).map(x => buckets(x.toDouble)).toSet)
    assertEquals(Set(buckets(6.0)), (6 to 10).map(x => buckets(x.toDouble)).toSet)
    assertNotEquals(buckets(5.0), buckets(6.0), 0.0)

    // With initBin = 5 and the default init, the output carries x_init_Bucket and no x_Bucket
    // column.
    val withInit = tool.chiBucketizerMultiColumns(spark, df, Array("x"), Array((1, 2)), "y", initBin = 5)
    assertEquals(Seq("x", "y", "x_init_Bucket"), withInit.columns.toSeq)
  }

  @Test def chiBucketizerMultiKeyValueGivesBinTable(): Unit = {
    // Key a holds the flip data, b the same data with x negated, and c the data with its label
    // inverted. Only a and b are requested.
    val long = flip.flatMap { case (x, y) => Seq(("a", x, y), ("b", -x, y), ("c", x, 1 - y)) }.toDF("k", "v", "y")
    val res = tool.chiBucketizerMultiKeyValue(spark, long, "k", "v", "y", Seq("a", "b"), Array((1, 5), (1, 5)))
      .as[(String, Int, Double, Double)].collect()
    val inf = Double.PositiveInfinity
    // Rows are (key, bin, lower, upper). a's edges -inf, 1, 6, 10.000001, inf put open bins on
    // both sides and lift the top edge just past the largest value, 10.
    assertEquals(Seq((0, -inf, 1.0), (1, 1.0, 6.0), (2, 6.0, 10.000001), (3, 10.000001, inf)),
      res.filter(_._1 == "a").map(r => (r._2, r._3, r._4)).sortBy(_._1).toSeq)
    assertEquals(Set("a", "b"), res.map(_._1).toSet)
  }
}
