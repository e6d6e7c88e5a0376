package it.dratetra.iacademy.lib.database.tables;

/**
 * Same column names as android.provider.BaseColumns.
 */
public interface BaseColumns {

  /**
   * These values match android.provider.BaseColumns, so either interface yields the same column
   * names.
   */
  String _ID = "_id";
  String _COUNT = "_count";

}
