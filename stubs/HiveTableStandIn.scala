// Stand-in for the company's Hive warehouse table rp_mobdi_app.rp_device_profile_full_view, which
// can't be had here: it makes that table in Hive's embedded metastore from a CSV with a header row.
// Test code only, never in the main jar.
package com.mob.mobai.feature

import org.apache.spark.sql.SparkSession

object HiveTableStandIn {
  val columns = Seq("model_level", "city_level", "city_level_1001", "car", "married", "edu", "income", "house",
    "kids", "occupation", "industry", "consum_level", "repayment", "tot_install_apps", "gender")

  def main(args: Array[String]): Unit = {
    val csv = args.headOption.getOrElse("stubs/rp_device_profile_full_view.csv")
    val spark = SparkSession.builder().appName("HiveTableStandIn").enableHiveSupport().getOrCreate()
    spark.sql("create database if not exists rp_mobdi_app")
    // Overwrite replaces the table of an earlier run.
    spark.read.option("header", "true").option("inferSchema", "true").csv(csv)
      .select(columns.head, columns.tail: _*)
      .write.mode("overwrite").saveAsTable("rp_mobdi_app.rp_device_profile_full_view")
  }
}
