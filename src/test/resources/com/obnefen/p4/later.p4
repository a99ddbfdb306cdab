<?xml version="1.0" encoding="UTF-8"?>
<p4snapshot origin="shop" snapTime="1700000100000" timeSpan="100000">
<operation id="1" class="java.lang.Thread" name="run" module="java.base"/>
<operation id="2" class="com.example.Server" name="handle"/>
<operation id="3" class="com.example.Db" name="query"/>
<operation id="4" class="com.example.Cache" name="get"/>
<operation id="5" class="com.example.Main" name="main"/>
<operation id="6" class="com.example.Util" name="parse"/>
<operation id="7" class="com.example.Server" name="&lt;init&gt;"/>
<call op="1" loader="0" count="1" self="0" total="600">
<call op="2" loader="1" count="4" self="100" total="600">
<call op="3" loader="1" count="2" self="300" total="300"></call>
<call op="4" loader="1" count="3" self="150" total="200">
<call op="3" loader="1" count="1" self="50" total="50"></call>
</call>
<call op="7" loader="1" count="1" self="0" total="0"></call>
</call>
</call>
<call op="5" loader="2" count="1" self="100" total="400">
<call op="6" loader="2" count="5" self="250" total="250"></call>
<call op="4" loader="1" count="1" self="50" total="50"></call>
</call>
<peak op="2" loader="1" start="1700000050000" count="1" self="20" total="250">
<info key="thread" value="worker-1"/>
<peak op="3" loader="1" start="1700000050010" count="1" self="200" total="200"></peak>
<peak op="4" loader="1" start="1700000050210" count="1" self="30" total="30"></peak>
</peak>
<peak op="2" loader="1" start="1700000070000" count="1" self="10" total="150">
<info key="thread" value="worker-2"/>
<peak op="3" loader="1" start="1700000070005" count="1" self="140" total="140"></peak>
</peak>
<peak op="6" loader="2" start="1700000080000" count="1" self="120" total="120">
</peak>
</p4snapshot>
