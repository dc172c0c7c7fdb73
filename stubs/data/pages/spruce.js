// Stand-in server script of the menu and content pages: the functions the app calls in them.
function navigateBack() {
  var canGoBack = history.length > 1;
  if (canGoBack) history.back();
  android.navigateBack(canGoBack);
}
function show(text) { document.getElementById('result').textContent = text; }
function showSection(name) { show('Section: ' + name); }
function alertClosed(button) { show('Alert button: ' + button); }
function scanned(code) { show('Barcode: ' + code); }
function signed(png) { show(png ? 'Signed' : 'Not signed'); }
window.onload = function () { android.pageTitle(document.title); };
