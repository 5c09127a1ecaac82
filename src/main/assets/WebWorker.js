// Web workers over AndroidShell: each worker runs in a page of its own (Worker.html), in a process of its own.
if (window.IDWorkerPage) {
  // the worker's side: postMessage goes to the main page, notifyonmessage brings its messages
  window.postMessage = function (data) {
    AndroidShell.SendMessageToMain(JSON.stringify(data));
  };
  window.notifyonmessage = function (data) {
    if (window.onmessage)
      window.onmessage({ data: data });
  };
} else {
  var IDWorkers = {};
  window.Worker = function (url) {
    var a = document.createElement("a");
    a.href = url;
    this.id = AndroidShell.StartWorker(a.href);
    IDWorkers[this.id] = this;
  };
  Worker.prototype.postMessage = function (data) {
    AndroidShell.SendMessageToWorker(this.id, JSON.stringify(data));
  };
  Worker.prototype.terminate = function () {
    AndroidShell.StopWorker(this.id);
    delete IDWorkers[this.id];
  };
  // a message from the worker with this id
  window.notifyonmessage = function (data, id) {
    var w = IDWorkers[id];
    if (w && w.onmessage)
      w.onmessage({ data: data });
  };
}

// Old web views: IDWebView toggles the network state when it has script to run
function IDRunPendingJS() {
  for (var js = AndroidShell.PendingJS(); js != ""; js = AndroidShell.PendingJS())
    window.eval(js); // in the global scope
}
window.addEventListener("online", IDRunPendingJS);
window.addEventListener("offline", IDRunPendingJS);
