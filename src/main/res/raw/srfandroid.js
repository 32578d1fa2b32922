/*
 * Page side of the app bridge. WebViewFacade injects this script (SrfAndroid.inject) after every
 * page load, then calls the functions below through the JSFunction classes
 * (srfandroidfunctions.*, setAutoplayEnabled). The page answers through the native objects the
 * facade registers: srfandroid (SrfAndroid: page properties, image clicks) and nativebridge
 * (NativeBridge: page view and page event tracking).
 */
(function () {
  if (window.srfandroidfunctions) {
    return;
  }

  var state = {
    uuid: null,
    deviceId: null,
    virtualSite: null,
    viewport: null,
    provideImageClick: true,
    autoplay: false
  };

  function pageProperties() {
    var root = document.documentElement;
    return {
      uuid: state.uuid,
      url: window.location.href,
      title: document.title,
      windowScrollX: window.pageXOffset || 0,
      windowScrollY: state.viewport ? state.viewport.top : (window.pageYOffset || 0),
      isViewportScrollX: !!root && root.scrollWidth > window.innerWidth
    };
  }

  function metaData() {
    var data = {};
    var metas = document.getElementsByTagName('meta');
    for (var i = 0; i < metas.length; i++) {
      var key = metas[i].getAttribute('name') || metas[i].getAttribute('property');
      if (key) {
        var content = metas[i].getAttribute('content');
        data[key] = content;
        // "group:label" also goes into an object per group (e.g. the tracking labels).
        var colon = key.indexOf(':');
        if (colon > 0) {
          var group = key.substring(0, colon);
          if (typeof data[group] !== 'object' || data[group] === null) {
            data[group] = {};
          }
          data[group][key.substring(colon + 1)] = content;
        }
      }
    }
    var canonical = document.querySelector('link[rel="canonical"]');
    data.title = data['og:title'] || document.title;
    data.weburl = data['og:url'] || (canonical ? canonical.href : window.location.href);
    data.uuid = state.uuid;
    data.deviceId = state.deviceId;
    data.virtualSite = state.virtualSite;
    return data;
  }

  function scroll(method, y, smooth) {
    try {
      window[method]({ top: y, left: 0, behavior: smooth ? 'smooth' : 'auto' });
    } catch (e) {
      window[method](0, y);
    }
  }

  function galleryOf(element) {
    while (element && element !== document) {
      if (element.getAttribute && element.getAttribute('data-gallery-id')) {
        return element;
      }
      element = element.parentNode;
    }
    return null;
  }

  function imageOf(element) {
    return {
      url: element.getAttribute('data-src') || element.currentSrc || element.src,
      title: element.getAttribute('title') || element.getAttribute('data-title'),
      alt: element.getAttribute('alt'),
      description: element.getAttribute('data-description'),
      source: element.getAttribute('data-source'),
      placeholderData: element.getAttribute('data-placeholder')
    };
  }

  window.srfandroidfunctions = {
    setUuid: function (uuid) {
      state.uuid = uuid;
    },
    setDeviceInfo: function (deviceId, virtualSite) {
      state.deviceId = deviceId;
      state.virtualSite = virtualSite;
    },
    setViewport: function (viewport) {
      state.viewport = viewport;
    },
    fetchMetaData: function () {
      if (window.nativebridge) {
        window.nativebridge.trackPageView(JSON.stringify(metaData()));
      }
    },
    fetchPageProperties: function () {
      if (window.srfandroid) {
        window.srfandroid.onPagePropertiesUpdate(JSON.stringify(pageProperties()));
      }
    },
    scrollTo: function (y, smooth) {
      scroll('scrollTo', y, smooth);
    },
    scrollBy: function (y, smooth) {
      scroll('scrollBy', y, smooth);
    },
    setGalleryPosition: function (galleryId, position, smooth) {
      var gallery = document.querySelector('[data-gallery-id="' + galleryId + '"]');
      if (!gallery) {
        return;
      }
      var images = gallery.getElementsByTagName('img');
      if (position >= 0 && position < images.length && images[position].scrollIntoView) {
        images[position].scrollIntoView({ behavior: smooth ? 'smooth' : 'auto', block: 'nearest', inline: 'center' });
      }
    },
    setProvideImageClickEnabled: function (enabled) {
      state.provideImageClick = !!enabled;
    }
  };

  if (typeof window.setAutoplayEnabled !== 'function') {
    window.setAutoplayEnabled = function (enabled) {
      state.autoplay = !!enabled;
      var videos = document.getElementsByTagName('video');
      for (var i = 0; i < videos.length; i++) {
        videos[i].autoplay = state.autoplay;
      }
    };
  }

  document.addEventListener('click', function (event) {
    var target = event.target;
    if (!state.provideImageClick || !window.srfandroid || !target || target.tagName !== 'IMG') {
      return;
    }
    var gallery = galleryOf(target);
    if (!gallery) {
      return;
    }
    var elements = gallery.getElementsByTagName('img');
    var images = [];
    var currentIndex = 0;
    for (var i = 0; i < elements.length; i++) {
      var image = imageOf(elements[i]);
      image.index = i;
      images.push(image);
      if (elements[i] === target) {
        currentIndex = i;
      }
    }
    // The app enables clicks again once the picture viewer has opened.
    state.provideImageClick = false;
    event.preventDefault();
    window.srfandroid.onImageClick(JSON.stringify({
      uuid: state.uuid,
      id: gallery.getAttribute('data-gallery-id'),
      currentIndex: currentIndex,
      images: images
    }));
  }, true);

  var scrollTimer = null;
  window.addEventListener('scroll', function () {
    clearTimeout(scrollTimer);
    scrollTimer = setTimeout(window.srfandroidfunctions.fetchPageProperties, 100);
  });
})();
