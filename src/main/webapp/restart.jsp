<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<p>The session has ended. <a href="index.jsp" target="_top">Start again</a></p>
</body></html>
