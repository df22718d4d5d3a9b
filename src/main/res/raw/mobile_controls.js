// Evaluated by MainActivity after every allowed page: adds one fixed "Conexión" control that leads
// to /__ordino_app/connection, which the app intercepts to open its connection form.
(function () {
  if (document.getElementById('ordino-app-connection')) return;
  var link = document.createElement('a');
  link.id = 'ordino-app-connection';
  link.href = '/__ordino_app/connection';
  link.textContent = 'Conexión';
  link.style.cssText = 'position:fixed;right:12px;bottom:12px;z-index:2147483647;padding:10px 14px;'
      + 'border-radius:8px;background:#245DEB;color:#fff;font:600 15px sans-serif;text-decoration:none';
  (document.body || document.documentElement).appendChild(link);
})();
