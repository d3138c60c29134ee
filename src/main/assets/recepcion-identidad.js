// Fills the given and family name fields of the file-request form and says how it went.
window.garvotorFillUploadIdentity = function (identity) {
  function field(pattern) {
    var found = Array.prototype.filter.call(document.querySelectorAll('input:not([type]),input[type=text]'),
      function (input) {
        return !input.disabled && pattern.test([input.name, input.id, input.placeholder,
          input.getAttribute('aria-label')].join(' '));
      });
    return found.length === 1 ? found[0] : null;
  }
  function fill(input, value) {
    if (input.value === value) return;
    input.value = value;
    input.dispatchEvent(new Event('input', {bubbles: true}));
    input.dispatchEvent(new Event('change', {bubbles: true}));
  }
  var given = field(/first|given|^(?!.*apellido).*nombre/i);
  var family = field(/last|family|surname|apellido/i);
  if (!given || !family) return {status: 'review'};
  if (!identity.givenName || !identity.familyName) return {status: 'incomplete'};
  fill(given, identity.givenName);
  fill(family, identity.familyName);
  return {status: 'ready'};
};
