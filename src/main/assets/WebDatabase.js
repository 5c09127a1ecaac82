// Web SQL databases for the pages: openDatabase over AndroidShell's SQLite calls.
// Callbacks run at once; a failing statement ends its transaction with a rollback
// unless its error callback returns false.
window.openDatabase = function (name, version, displayName, estimatedSize) {
  AndroidShell.OpenDatabase(name, version, displayName, estimatedSize);
  return {
    transaction: function (callback, errorCallback, successCallback) {
      var tx = {
        executeSql: function (sql, args, onResult, onError) {
          var res = AndroidShell.ExecuteQuery(name, sql, JSON.stringify(args || []));
          var data = res ? JSON.parse(res) : [];
          if (typeof data == "string") {
            var err = { message: data };
            if (!onError || onError(tx, err) !== false)
              throw err;
            return;
          }
          var cols = data[0] || [], rows = data.slice(1);
          var rs = {
            rowsAffected: AndroidShell.RowsAffected(name),
            rows: {
              length: rows.length,
              item: function (i) {
                var row = {};
                for (var c = 0; c < cols.length; c++)
                  row[cols[c]] = rows[i][c];
                return row;
              }
            }
          };
          if (onResult)
            onResult(tx, rs);
        }
      };
      AndroidShell.BeginTransaction(name);
      try {
        callback(tx);
        AndroidShell.CommitTransaction(name);
      } catch (e) {
        AndroidShell.EndTransaction(name);
        if (errorCallback)
          errorCallback(e);
        return;
      }
      AndroidShell.EndTransaction(name);
      if (successCallback)
        successCallback();
    }
  };
};
