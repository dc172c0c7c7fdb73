// The document viewer's script, for the phone and the tablet page: it shows one page of the downloaded PDF at a time,
// with the WebView's own PDF display, and reports the page shown and the page count to android.pageHandler.
var doc = null, current = 0, count = 0;

function report() {
  document.getElementById('viewer').src = doc + '#page=' + current;
  if (window.android) android.pageHandler(current, count);
}

// counts the /Type /Page objects of the file to know its page count
function loadPDFDoc(path) {
  doc = 'file://' + path;
  var request = new XMLHttpRequest();
  request.open('GET', doc, false);
  request.overrideMimeType('text/plain; charset=x-user-defined');
  request.send();
  var pages = request.responseText.match(/\/Type\s*\/Page[^s]/g);
  count = pages ? pages.length : 1;
  current = 1;
  report();
}

function goPrevious() {
  if (current > 1) { current--; report(); }
}

function goNext() {
  if (current < count) { current++; report(); }
}
