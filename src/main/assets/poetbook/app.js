'use strict';
// The reader page: talks to Java through window.HafezNative, which answers through window.HafezApp.
(() => {
  const native = window.HafezNative;
  const pending = {};
  const views = ['home'];
  let next = 0;
  const $ = (id) => document.getElementById(id);

  const call = (method, ...args) => new Promise((resolve, reject) => {
    const id = 'c' + (++next);
    pending[id] = { resolve, reject };
    native[method](id, ...args);
  });
  const api = (action, body) => call('callApi', action, body ? JSON.stringify(body) : '');
  const say = (text) => { $('status').textContent = text || ''; };
  const failed = (code) => say('خطا: ' + code);

  const show = (id) => {
    document.querySelectorAll('.view').forEach((view) => { view.hidden = view.id !== id; });
    say('');
  };
  const open = (id) => { views.push(id); show(id); };

  const item = (list, text, onClick) => {
    const li = document.createElement('li');
    li.textContent = text;
    li.onclick = onClick;
    list.appendChild(li);
  };
  const poem = (target, value) => {
    const block = document.createElement('article');
    const title = document.createElement('h3');
    title.textContent = value.title;
    block.appendChild(title);
    value.verses.forEach((verse) => {
      const line = document.createElement('p');
      line.className = 'verse';
      line.textContent = verse;
      block.appendChild(line);
    });
    target.appendChild(block);
  };
  const play = (narration) => {
    $('audio').src = 'audio/' + narration.aud + '.mp3';
    $('audio').play().catch(() => {});
  };

  window.HafezApp = {
    receive(id, payload, error) {
      const request = pending[id];
      delete pending[id];
      if (request) error ? request.reject(error) : request.resolve(payload);
    },
    onAccess(state) {
      $('access').textContent = (state.entitled ? 'اشتراک فعال' : 'بدون اشتراک')
        + (state.account && state.account.logged_in ? ' · ' + state.account.phone_hint : '')
        + (state.refreshing ? ' …' : '');
    },
    // True while a view other than the first is open; that view is then closed.
    back() {
      if (views.length < 2) return false;
      views.pop();
      show(views[views.length - 1]);
      return true;
    }
  };

  const library = () => api('index').then((index) => index.collections.forEach((collection) => {
    item($('collections'), collection.title, () => pages(collection.id));
    const label = document.createElement('label');
    const box = document.createElement('input');
    box.type = 'checkbox';
    box.value = collection.id;
    label.append(box, ' ' + collection.title);
    $('download-collections').appendChild(label);
  }), failed);
  const pages = (collection) => api('pages', { collection, reader: $('reader').value }).then((reply) => {
    open('pages');
    $('page-list').textContent = '';
    reply.pages.forEach((page) => item($('page-list'), page.title, () => readPage(collection, page.id)));
  }, failed);
  const readPage = (collection, page) => api('page', { collection, page, reader: $('reader').value }).then((reply) => {
    open('page');
    $('poems').textContent = '';
    reply.page.poems.forEach((value) => poem($('poems'), value));
    if (reply.page.narration) play(reply.page.narration);
  }, failed);

  const account = (method, extra) => call(method, extra ? JSON.stringify(extra) : '');
  let challenge = '';
  const actions = {
    'updates': () => call('checkUpdates').then((reply) => say(reply.update_available ? 'نسخهٔ تازه: ' + reply.latest_version : 'به‌روز است'), failed),
    'store': () => call('openStore').catch(failed),
    'draw': () => api('fortune').then((reply) => {
      native.vibrate(40);
      $('fortune-poem').textContent = '';
      poem($('fortune-poem'), reply.poem);
    }, failed),
    'phone-start': () => account('phoneStart', { phone: $('phone').value }).then((reply) => { challenge = reply.challenge; say('کد فرستاده شد'); }, failed),
    'phone-verify': () => account('phoneVerify', { challenge, code: $('code').value }).then(() => say('وارد شدید'), failed),
    'contact-login': () => account('contactLogin', { phone: $('phone').value }).then(() => say('وارد شدید'), failed),
    'restore-account': () => call('restoreAccount').then(() => say('بازیابی شد'), failed),
    'purchase': () => call('purchase').catch(failed),
    'restore-intent': () => call('restoreIntent').then(() => say('درخواست بازیابی ثبت شد'), failed),
    'logout': () => call('logout').then(() => say('خارج شدید'), failed),
    'download-start': () => {
      const collections = [...document.querySelectorAll('#download-collections input:checked')].map((box) => box.value);
      call('startDownload', JSON.stringify({ collections, reader: $('reader').value, wifi_only: $('wifi-only').checked }))
        .then(progress, failed);
    }
  };
  const progress = () => call('getDownloadProgress').then((state) => {
    $('download-progress').max = state.total || 1;
    $('download-progress').value = (state.done || 0) + (state.missing || 0);
    say(state.status === 'error' ? 'خطا: ' + state.message : state.status);
    if (state.status === 'running' || state.status === 'idle') setTimeout(progress, 1000);
  }, failed);

  document.addEventListener('click', (event) => {
    const target = event.target;
    if (target.dataset.open) open(target.dataset.open);
    if (actions[target.id]) actions[target.id]();
  });
  $('file').onchange = () => {
    if ($('file').files[0]) {
      $('audio').src = URL.createObjectURL($('file').files[0]);
      $('audio').play().catch(() => {});
    }
  };

  call('getConfig').then((config) => {
    $('logo').src = config.logo;
    $('billing').textContent = config.billing.message + ' (' + config.store_name + ')';
    window.HafezApp.onAccess({ account: config.account });
  }, failed);
  api('narrators').then((reply) => reply.narrators.forEach((narrator) => {
    const option = document.createElement('option');
    option.value = narrator.id;
    option.textContent = narrator.name;
    $('reader').appendChild(option);
  }), failed);
  library();
})();
