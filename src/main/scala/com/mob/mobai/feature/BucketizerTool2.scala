/*
 * Discretizes numeric DataFrame columns in three ways: fixed splits, approximate quantiles, or
 * supervised merging of adjacent value intervals by a chi-square statistic against a binary label.
 * In the chi-square path, rows are counted per (feature, value, label) and shuffled so that each
 * feature's counts land in their own partition through UDFPartitioner. chiBucketizer then merges
 * intervals inside that partition, using chi2 for each adjacent pair. The per-feature results are
 * collected on the driver and turned into Bucketizer splits (column layout) or an interval table
 * (key/value layout).
 */
package com.mob.mobai.feature

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{Partitioner, SparkConf}
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.ml.feature.{Bucketizer, QuantileDiscretizer}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{col, lit, struct, array, explode}
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.ArrayBuffer
import breeze.linalg._
import scala.math._
import scala.util.Random


/**
 * Holds no state; it extends Serializable because chiBucketizer and chi2 are called inside
 * mapPartitions closures that Spark ships to executors.
 */
class BucketizerTool2 extends Serializable {

  /**
   * Builds one Bucketizer stage per feature; zip truncates to the shorter of featNames and splits,
   * and each output column is named feature_buckSuff. With handleInvalid "keep", NaN values go
   * into an extra bucket.
   */
  def splitsBucketizer(data: DataFrame, featNames: Array[String], splits: Array[Array[Double]], buckSuff: String = "Bucket"):
  DataFrame = {

    val featInfo = featNames.zip(splits)

    val pipeline =
      new Pipeline()
        .setStages(featInfo.map(f => {
          new Bucketizer()
            .setInputCol(f._1)
            .setOutputCol(s"${f._1}_$buckSuff")
            .setHandleInvalid("keep")
            .setSplits(f._2)
        }))

    pipeline
      .fit(data)
      .transform(data)
  }

  /**
   * Fits approximate quantiles per column on data itself, then transforms the same frame; a column
   * with many repeated values can get fewer than the requested buckets.
   */
  def quantileBucketizer(data: DataFrame, featNames: Array[String], featBins: Array[Int], buckSuff: String = "Bucket"):
  DataFrame = {

    val featInfo = featNames.zip(featBins)

    val pipeline =
      new Pipeline()
        .setStages(featInfo.map(f => {
          new QuantileDiscretizer()
            .setInputCol(f._1)
            .setOutputCol(s"${f._1}_$buckSuff")
            .setNumBuckets(f._2)
            .setHandleInvalid("keep")
        }))

    pipeline
      .fit(data)
      .transform(data)
  }

  /**
   * Returns the full data with one bucket column per feature; the split points are learned from
   * the optionally sampled rows. Feature values must be doubles, because the partition code reads
   * them with asInstanceOf[Double] and getDouble.
   */
  def chiBucketizerMultiColumns(spark: SparkSession, data: DataFrame, featNames: Array[String], featBins: Array[(Int, Int)], label: String, confidenceVal: Double = 3.841, sample: Boolean = false, fraction: Double = 0.8, init: Boolean = true, initBin: Int = 20):
  DataFrame = {

/* :: Description of chiBucketizerMultiColumns :: *
 * ********************************************* *
 * Args:
 *  data: spark dataframe
 *  featureNames: feature names allow numric and variable
 *  featureBins: max bin number corresponding to features
 *  labels: 0 and 1
 *  confidenceVal: confidence val of ChiSquareView
 *  sample: sample flag
 *  fraction: sample fraction of data
 * Rets:
 *  Bucketed spark dataframe
 *  如果init是true的情况下 最小分箱的分箱数会小于等于featureBins中最小的
 * ********************************************* */

    import spark.implicits._
    // Each (min, max) pair is checked before any Spark work starts, so a bad pair fails fast on
    // the driver.
    featBins.foreach(x => require(x._1 <= x._2, s"Minimax bin should smaller or equal to the maximum bin! Now it's ${x._1} > ${x._2}"))

    var sampleData = data
    // Sampling is without replacement with seed 0, so the same input gives the same sample;
    // allData keeps every row for the final transform.
    if (sample) sampleData = sampleData.sample(false, fraction, 0)

    var allData = data

    var initFeatureOutput = featNames
    // Pre-bins each feature into initBin quantile buckets so that the chi-square stage works on at
    // most initBin distinct values instead of every raw value.
    if (init) {
      var maxbin = 0
      featBins.foreach(x => {
        if (x._2 > maxbin) {
          maxbin = x._2
        }
      })
      // initBin must be strictly greater than the largest max bin of every feature, e.g. max bins
      // 10, 12 and 11 need initBin of at least 13.
      require(initBin > maxbin, s"Init bin must bigger then max bin of all features!, Now initBins = $initBin and max bin is $maxbin")

      // From here the _init names replace the raw names, so the later Bucketizer reads bucket
      // indices and its output columns are named feature_init_Bucket.
      initFeatureOutput = featNames.map(_ + "_init")
      val stagesArray = new ListBuffer[PipelineStage]()
      for (i <- 0 until featNames.length) {
        val bucketizer = new QuantileDiscretizer().setInputCol(featNames(i)).
          setOutputCol(initFeatureOutput(i)).setRelativeError(0.001).setNumBuckets(initBin)
        stagesArray.append(bucketizer)
      }

      // The quantiles are fitted on the full data, not the sample, and then applied to both
      // frames.
      val pipeline = new Pipeline().setStages(stagesArray.toArray).fit(allData)

      sampleData = pipeline.transform(sampleData)
      allData = pipeline.transform(data)
    }

    // 输出格式为(feature1, (featureValue1, 1, 0)), (feature2, (featureValue2, 1, 1))...
    // 其中"1, 0"表示label为(0, 1)，若出现则为1，反之为0
    def arrayItem(name: String) = struct(lit(name)
      .as("feature"), $"$name".as("feature_value"))
    // Explodes each row into one (feature name, value) struct per feature, then counts rows per
    // label value; e.g. {a: 1.0, b: 2.0, label: 0} yields (a, 1.0) and (b, 2.0) each counted under
    // 0. Missing combinations are filled with 0.
    val df = sampleData.withColumn("tmp", explode(array(initFeatureOutput.map(arrayItem(_)): _*)))
      .select($"tmp.feature", $"tmp.feature_value", col(label))
      .groupBy($"feature", $"feature_value").pivot(label).count()
      .na.fill(0.0).orderBy($"feature_value")

    // The four columns are feature, feature_value and one count column per label value; pivot
    // orders those label columns by sorted label value.
    require(df.columns.length == 4, s"only support binary classification,but now have ${df.columns.length - 2}disticnt label")

    // 使得分箱数和特征对应
    val zipMap = initFeatureOutput.zip(featBins)
    // When featNames repeats a name, the later pair wins.
    var fbMapping = Map[String, (Int, Int)]()
    for (x <- zipMap) {fbMapping ++= Map(x._1 -> x._2)}

    // 分区运算分箱点，并将特征名和分割点集合解析出来
    val splits_info = df.rdd.map(x => (x.get(0), (x.get(1), x.get(2), x.get(3))))
      .partitionBy(new UDFPartitioner(initFeatureOutput))
      .mapPartitions(iter => {
        // chiBucketizer reads a Row of (name, value, count, count), so the pair is flattened back
        // into that shape. The shuffle loses the orderBy's order, so the rows are sorted by value again.
        val iterRow = iter.toArray.sortBy(_._2._1.asInstanceOf[Double]).iterator.map(x => Row(x._1, x._2._1, x._2._2, x._2._3))
        // The partitioner gives each distinct feature name its own partition, so every partition
        // holds one feature and yields exactly one tuple; an empty partition yields the "fill"
        // marker.
        Seq(chiBucketizer(iterRow, fbMapping, confidenceVal)).iterator
      }).collect()

    val feature = ArrayBuffer[String]()
    val splitsArray = ArrayBuffer[Array[Double]]()
    for (i <- 0 until splits_info.length) {
      // "fill" tuples come from empty partitions and carry no splits, so they are skipped.
      if (splits_info(i)._1 == "fill") {
        println("fill")
      } else {
        feature += splits_info(i)._1
        // Interval starts become the splits, bracketed by infinities, and the last interval's end
        // is dropped; intervals (1, 3), (3, 7), (7, 7.000001) give splits [-inf, 1, 3, 7, +inf].
        splitsArray += (Array(Double.NegativeInfinity) ++ splits_info(i)._2.toArray.map(x => x._1) ++ Array(Double.PositiveInfinity))
      }
    }
    // Every requested feature must have produced a non-empty result; otherwise the split arrays
    // would not line up with the feature columns.
    require(splitsArray.length == initFeatureOutput.length, "Partition Wrong!!")

    val outputfeature = feature.map(_ + "_Bucket")
    // 对数据进行分箱操作
    val stagesArray = new ListBuffer[PipelineStage]()
    for (i <- 0 until feature.length) {
      val bucketizer = new Bucketizer().
        setInputCol(feature(i)).
        setOutputCol(outputfeature(i)).
        setHandleInvalid("keep").
        setSplits(splitsArray(i))
      stagesArray.append(bucketizer)
    }
    val pipeline = new Pipeline().setStages(stagesArray.toArray)
    // The splits are applied to allData, so rows left out by sampling are bucketed as well.
    val res = pipeline.fit(allData).transform(allData)

    // With pre-binning, only the intermediate _init columns are dropped; the _init_Bucket outputs
    // remain.
    if (init) {
      res.drop(initFeatureOutput: _*)
    } else {
      res
    }
  }

  /**
   * Works on long-format data in which the Key column names the feature and the Value column holds
   * its value. It returns a table of intervals per key instead of a bucketed frame.
   */
  def chiBucketizerMultiKeyValue(spark: SparkSession, data: DataFrame, Key: String, Value: String, label: String,
                                 featNames: Seq[String], featBins: Array[(Int, Int)], confidenceVal: Double = 3.841,
                                 sample: Boolean = false, fraction: Double = 0.8)
  : DataFrame = {

/* :: Description of chiBucketizerMultiKeyValue :: *
  * ********************************************* *
  * Args:
  *  data: spark dataframe
  *  Key: key name
  *  Value: value name
  *  label: 0 and 1
  *  featureNames: feature names allow numric and variable
  *  featureBins: max bin number corresponding to features
  *  confidenceVal: confidence val of ChiSquareView
  *  sample: sample flag
  *  fraction: sample fraction of data
  * Rets:
  *  Bucketed spark dataframe
  * ********************************************* */

    import spark.implicits._

    featBins.foreach(x => require(x._1 <= x._2, s"Minimax bin should smaller or equal to the maximum bin! Now it's ${x._1} > ${x._2}"))

    // 先对数据进行过滤, 只保留建模变量和之前筛选过的值
    var sampleData = data.select(Key, Value, label)
    // getString(0) requires the Key column to be a string; rows whose key is not in featNames are
    // discarded before counting.
    sampleData = sampleData.filter(x => featNames.contains(x.getString(0)))

    // 设置抽样参数
    val featfractions = featNames.map(_ => fraction)
    val zipfraction = featNames.zip(featfractions)
    var fractionMapping = Map[String, Double]()
    for (x <- zipfraction) {fractionMapping ++= Map(x._1 -> x._2)}
    // Stratified sampling by key, each stratum with the same fraction and seed 0.
    if (sample) sampleData = sampleData.stat.sampleBy(Key, fractionMapping, 0)

    // 将数据转换为(Key1, Value1, 1, 0), (Key2, Value2, 1, 1),,,的格式
    sampleData = sampleData.groupBy(Key, Value).pivot(label).count().orderBy(Value).na.fill(0.0)

    // After the pivot, the column count minus Key and Value equals the number of distinct label
    // values, which must be two.
    val label_count = sampleData.columns.length - 2
    require(label_count == 2, s"only support binary classification, " +
      s"but now have $label_count distinct value")

    // 使得分箱数和特征对应
    val zipMap = featNames.zip(featBins)
    var fbMapping = Map[String, (Int, Int)]()
    for (x <- zipMap) {
      fbMapping ++= Map(x._1 -> x._2)
    }

    // 分区运算分箱点
    val splits_info = sampleData.rdd.map(x => (x.get(0), (x.get(1), x.get(2), x.get(3))))
      .partitionBy(new UDFPartitioner(featNames.toArray))
      .mapPartitions(iter => {
        // The shuffle loses the orderBy's order, so the rows are sorted by value again.
        val iterRow = iter.toArray.sortBy(_._2._1.asInstanceOf[Double]).iterator.map(x => Row(x._1, x._2._1, x._2._2, x._2._3))
        // Same one-feature-per-partition scheme as the column version.
        Seq(chiBucketizer(iterRow, fbMapping, confidenceVal)).iterator
      }).collect()

    // 将结果构建成dataframe的格式
    var res: Seq[(String, Int, Double, Double)] = Seq()
    // Collects distinct feature names so that completeness can be checked after the loop.
    var featureSet = Set[String]()
    for (i <- 0 until splits_info.length) {
      if (splits_info(i)._1 == "fill") {
        println(splits_info(i)._1)
      } else {
        val feature = splits_info(i)._1
        featureSet = featureSet + feature
        val splitsArray = splits_info(i)._2.toArray
        // Bin 0 runs from -inf to the first interval start, bins 1..n are the merged intervals,
        // and the last bin starts at the final end; intervals (1, 3), (3, 7.000001) give (0, -inf,
        // 1), (1, 1, 3), (2, 3, 7.000001), (3, 7.000001, +inf).
        res ++= Array((feature, 0, Double.NegativeInfinity, splitsArray(0)._1))
        for (j <- 0 until splitsArray.length) {
          res ++= Array((feature, j+1, splitsArray(j)._1, splitsArray(j)._2))
        }
        res ++= Array((feature, splitsArray.length+1, splitsArray(splitsArray.length-1)._2, Double.PositiveInfinity))
      }
    }
    // Duplicate names in featNames shrink the partition count below featNames.length, so this
    // check then fails.
    require(featureSet.size == featNames.length, "Partition Wrong!")

    // Column names come from toDF, replacing the tuple's default _1.._4 names.
    spark.createDataFrame(res).toDF("key", "bin", "begin", "end")
  }

  /**
   * Expects one feature's rows as (name, value, count for first label, count for second label),
   * sorted by value. It returns the feature name and (start, end) intervals, or ("fill", ...) for
   * an empty iterator.
   */
  def chiBucketizer(data: Iterator[Row],
                    binsMap: Map[String, (Int, Int)],
                    confidenceVal: Double,
                    fraction: Double = 0.1)
  : (String, Seq[(Double, Double)]) = {
    // 将每个分区的数据转化为一个新的数组
    val arrayData = data.map(x => (x.getString(0), x.getDouble(1), x.getLong(2), x.getLong(3))).toArray
    // 数据行数和列数，小的时候分箱点为特征的最小值
    val rows = arrayData.length
    // The three matrix columns are value, first-label count and second-label count.
    val cols = 3
    val bias = 1e-6

    if (rows != 0) {
      val featureName = arrayData(0)._1
      // The Map lookup throws if the partition's feature name has no bin entry.
      val bins = binsMap(featureName)
      val maxBins = bins._2
      var minBins = bins._1
      // A minimum below 1 is raised to 1, so a minimum of 0 behaves like 1.
      if (minBins < 1) {minBins = 1}

      // The counts are Long in the Row and are widened to Double here so that they share one
      // matrix with the values.
      val flattenArray = arrayData.map(x => Array(x._2, x._3.toDouble, x._4.toDouble)).flatten
      // Breeze fills DenseMatrix column-major, so each group of three becomes a column; the
      // transpose gives one row per value: (value, count, count).
      var countsMatrix = new DenseMatrix(cols, rows, flattenArray).t

      val minValue = countsMatrix(0, 0)
      // Index -1 is Breeze's last row, so this is the largest value because the rows are sorted.
      val maxValue = countsMatrix(-1, 0)

      val features = countsMatrix(::, 0).toArray
      // Starts with one interval per distinct value, e.g. values 1, 2, 5 give (1, 2), (2, 5), (5,
      // 5.000001); bias only gives the last interval a nonzero width.
      val featuresInterval = ArrayBuffer[(Double, Double)]()
      for (i <- 0 until features.length - 1) {
        featuresInterval ++= ArrayBuffer((features(i), features(i+1)))
      }
      featuresInterval += ((features(features.length-1), features(features.length-1) + bias))

      // A max bin of 1 or less yields a single interval spanning every value, with no merging.
      if (maxBins <= 1) {
        // 只有小于1个分箱点的时候，箱子数是1
        (featureName, ArrayBuffer((minValue, maxValue + bias)))
      } else {
        // 不能有一个箱子里面只包含一个类别
        var i = 0
        // Merges neighbours that both have zero of the same label, e.g. (3, 0), (2, 0), (1, 4)
        // becomes (5, 0), (1, 4). Because of this, no adjacent pair shares a zero column, so
        // chi2's denominator stays nonzero.
        while (i < countsMatrix.rows - 1) {
          if ((countsMatrix(i, 1) == 0 && countsMatrix(i+1, 1) == 0) ||
            (countsMatrix(i, 2) == 0 && countsMatrix(i+1, 2) == 0)) {
            countsMatrix(i, 1) += countsMatrix(i+1, 1)
            countsMatrix(i, 2) += countsMatrix(i+1, 2)
            featuresInterval(i) = (featuresInterval(i)._1, featuresInterval(i+1)._2)
            featuresInterval.remove(i+1)
            countsMatrix = countsMatrix.delete(i+1, Axis._0)
            // 合并后重新检查当前位置
            i -= 1
          }
          // After a merge, the decrement above cancels this step, so the merged row is compared
          // with its new neighbour.
          i += 1
        }

        // 计算相邻两项的卡方值
        var chiTable = ArrayBuffer[Double]()
        // chiTable(j) scores rows j and j + 1, so it always has one entry fewer than there are
        // intervals.
        for (j <- 0 until countsMatrix.rows - 1) {
          chiTable += chi2(countsMatrix, j)
        }

        // Merging is skipped when there is a single interval or the count is already at or below
        // minBins.
        var flag = true
        // 从而实现分箱数的控制
        if (featuresInterval.length > 1 && featuresInterval.length > minBins) {
          while (flag) {
            // Stops at or below minBins, or at or below maxBins once every adjacent pair scores at
            // least confidenceVal; with confidenceVal 0.0 only the maxBins limit matters.
            if ((featuresInterval.length <= minBins) || ((featuresInterval.length <= maxBins) && (chiTable.min >= confidenceVal))) {
              flag = false
            } else {
              // indexOf returns the first minimum, so ties merge the leftmost pair.
              val chiMinIndex = chiTable.indexOf(chiTable.min)
              countsMatrix(chiMinIndex, 1) += countsMatrix(chiMinIndex + 1, 1)
              countsMatrix(chiMinIndex, 2) += countsMatrix(chiMinIndex + 1, 2)
              featuresInterval(chiMinIndex) = (featuresInterval(chiMinIndex)._1, featuresInterval(chiMinIndex+1)._2)
              featuresInterval.remove(chiMinIndex + 1)
              countsMatrix = countsMatrix.delete(chiMinIndex + 1, Axis._0)

              // After the delete, this index equals the new last row only when the merged pair was
              // the final one, so only its left neighbour's score changes.
              if (chiMinIndex == countsMatrix.rows - 1) {
                // 如果合并了最后两项，那么只需要更新他们的前一项
                if (chiTable.length >= 2) { // chiTable 的长度至少是1
                  // When chiTable has one entry, chiMinIndex is 0 and there is no left pair to
                  // rescore.
                  chiTable(chiMinIndex - 1) = chi2(countsMatrix, chiMinIndex - 1)
                }
                chiTable.remove(chiMinIndex)
              } else if (chiMinIndex == 0) {
                // 如果合并了最开始两项，那么只要更新一项
                chiTable(chiMinIndex) = chi2(countsMatrix, chiMinIndex)
                // Removing the next entry shifts the remaining scores left so they line up with
                // the shortened matrix.
                chiTable.remove(chiMinIndex + 1)
              } else {
                // 如果合并了中间的项，那么他们的前后都需要更新一下
                chiTable(chiMinIndex - 1) = chi2(countsMatrix, chiMinIndex - 1)
                chiTable(chiMinIndex) = chi2(countsMatrix, chiMinIndex)
                chiTable.remove(chiMinIndex + 1)
              }
            }
          }
        }
        (featureName, featuresInterval)
      }
    } else {
      // 无数据的分区输出默认值
      ("fill", Array((Double.PositiveInfinity, Double.PositiveInfinity)))
    }
  }

  // 相邻两个箱子的卡方值
  def chi2(countsMatrix: DenseMatrix[Double], chiMinIndex: Int): Double = {
    // The 2x2 chi-square for rows (a, b) and (c, d) is (ad - bc)^2 * N / ((a + b)(c + d)(a + c)(b
    // + d)); rows (10, 0) and (0, 10) give 100^2 * 20 / 10000 = 20, and identical proportions give
    // 0.
    pow((countsMatrix(chiMinIndex, 1) * countsMatrix(chiMinIndex + 1, 2) -
      countsMatrix(chiMinIndex, 2) * countsMatrix(chiMinIndex + 1, 1)), 2) *
      (countsMatrix(chiMinIndex, 1) + countsMatrix(chiMinIndex, 2) +
        countsMatrix(chiMinIndex + 1, 1) + countsMatrix(chiMinIndex + 1, 2)) /
      ((countsMatrix(chiMinIndex, 1) + countsMatrix(chiMinIndex, 2)) *
        (countsMatrix(chiMinIndex + 1, 1) + countsMatrix(chiMinIndex + 1, 2)) *
        (countsMatrix(chiMinIndex, 1) + countsMatrix(chiMinIndex + 1, 1)) *
        (countsMatrix(chiMinIndex, 2) + countsMatrix(chiMinIndex + 1, 2)))
  }
}

// 自定义分区类
class UDFPartitioner(args: Array[String]) extends Partitioner {
  /**
   * Maps each name to a partition index in first-seen order; repeated names keep their first
   * index.
   */
  private val partitionMap = new mutable.HashMap[String, Int]()
  /**
   * Holds the next free index; after construction it equals the number of distinct names.
   */
  var parId = 0

  for (arg <- args) {
    if (!partitionMap.contains(arg)) {
      partitionMap(arg) = parId
      parId += 1
    }
  }

  /**
   * One partition per distinct name.
   */
  override def numPartitions: Int = partitionMap.valuesIterator.length

  /**
   * The HashMap apply throws for a key that is not in args, so every RDD key must have been
   * listed.
   */
  override def getPartition(key: Any): Int = {
    partitionMap(key.asInstanceOf[String])
  }

}

/**
 * Entry point that buckets profile columns from a Hive query against a gender label.
 */
object BucketizerTool2 extends Serializable {
  // Runs when the object initializes and silences logging below ERROR for loggers under "org".
  Logger.getLogger("org").setLevel(Level.ERROR)
  def main(args: Array[String]): Unit = {

    val conf = new SparkConf().setAppName("BucketizerMultiKey")
    val spark: SparkSession = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()

    // Every feature is cast to double because chiBucketizer reads values with getDouble; the
    // gender filter keeps the label binary for the pivot.
    val all_data = spark.sql(
      "select cast(model_level as double) as model_level,cast(city_level as double) as city_level,cast(city_level_1001 as double) as city_level_1001,cast(car as double) as car,cast(married as double) as married,cast(edu as double) as edu,cast(income as double) as income,cast(house as double) as house,cast(kids as double) as kids,cast(occupation as double) as occupation,cast(industry as double) as industry,cast(consum_level as double) as consum_level,cast(repayment as double) as repayment,cast(tot_install_apps as double) as tot_install_apps,gender from rp_mobdi_app.rp_device_profile_full_view where gender=0 or gender=1 limit 3000000")

    // Every column except the label is treated as a feature.
    val featNames = all_data.columns.filter(!_.contains("gender"))
    // Random minimum bins fall in 0..2 and maximum bins in 10..12; a minimum of 0 is raised to 1
    // inside chiBucketizer.
    val featBins = featNames.map(x => (Random.nextInt(3), Random.nextInt(3) + 10))

    // Confidence 0.0 makes maxBins the only stopping limit; sampling and pre-binning are off, so
    // fraction and initBin have no effect.
    val result = new BucketizerTool2().chiBucketizerMultiColumns(spark, all_data, featNames, featBins, "gender",
      0.0, false, 0.9, false, 20)
    // show is the action that triggers the final Bucketizer transform.
    result.show(10)

  }
}
